/*
 * Stand-in for the zfec erasure-code library (see fec.h). Decoding is Lagrange interpolation
 * in GF(2^8): each missing primary block is the received blocks' polynomial evaluated at its
 * own point.
 */
#include <stdlib.h>
#include <string.h>

#include "fec.h"

struct fec {
    unsigned k;
    unsigned m;
};

static unsigned char gf_exp[510];
static unsigned char gf_log[256];

static void gf_init(void)
{
    unsigned x = 1;
    int i;

    for (i = 0; i < 255; i++) {
        gf_exp[i] = (unsigned char)x;
        gf_exp[i + 255] = (unsigned char)x;
        gf_log[x] = (unsigned char)i;
        x <<= 1;
        if (x & 0x100)
            x ^= 0x11D;
    }
}

static unsigned char gf_mul(unsigned char a, unsigned char b)
{
    return (a && b) ? gf_exp[gf_log[a] + gf_log[b]] : 0;
}

static unsigned char gf_div(unsigned char a, unsigned char b)
{
    return a ? gf_exp[gf_log[a] + 255 - gf_log[b]] : 0;
}

/* The point at which block i takes the polynomial's value. */
static unsigned char gf_point(unsigned i)
{
    return i == 0 ? 0 : gf_exp[i - 1];
}

fec_t *fec_new(unsigned k, unsigned m)
{
    fec_t *code;

    if (k == 0 || m < k || m > 256)
        return NULL;
    if (gf_exp[0] == 0)
        gf_init();
    code = malloc(sizeof *code);
    if (code) {
        code->k = k;
        code->m = m;
    }
    return code;
}

int fec_decode(const fec_t *code, const unsigned char *const *blocks, const unsigned *blocknums,
               unsigned char *out, size_t sz)
{
    unsigned k = code->k, t, j, l;
    size_t b;
    int seen[256] = {0};

    for (j = 0; j < k; j++) {
        if (blocknums[j] >= code->m || seen[blocknums[j]])
            return -1;
        seen[blocknums[j]] = 1;
    }
    for (t = 0; t < k; t++) {
        unsigned char *dst = out + t * sz;

        if (seen[t]) {
            for (j = 0; blocknums[j] != t; j++)
                ;
            memcpy(dst, blocks[j], sz);
            continue;
        }
        memset(dst, 0, sz);
        for (j = 0; j < k; j++) {
            unsigned char xj = gf_point(blocknums[j]), c = 1;

            for (l = 0; l < k; l++) {
                unsigned char xl = gf_point(blocknums[l]);

                if (l != j)
                    c = gf_mul(c, gf_div(gf_point(t) ^ xl, xj ^ xl));
            }
            for (b = 0; b < sz; b++)
                dst[b] ^= gf_mul(c, blocks[j][b]);
        }
    }
    return 0;
}

void fec_free(fec_t *code)
{
    free(code);
}
