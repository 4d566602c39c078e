/*
 * Stand-in for the zfec erasure-code library, which no package registry serves as a C library.
 * Only what src/main/jni/zfec_jni.c calls: make a code for k and m, decode, free.
 *
 * The code is zfec's: GF(2^8) with the polynomial x^8+x^4+x^3+x^2+1 (0x11D); block i is the
 * value at x_i of the polynomial of degree < k through the k data blocks, with x_0 = 0 and
 * x_i = 2^(i-1) for i >= 1, so blocks 0..k-1 are the data blocks themselves.
 */
#ifndef STUBS_ZFEC_FEC_H
#define STUBS_ZFEC_FEC_H

#include <stddef.h>

typedef struct fec fec_t;

/* A code of k primary blocks out of m; NULL unless 1 <= k <= m <= 256. */
fec_t *fec_new(unsigned k, unsigned m);

/*
 * Rebuilds the k primary blocks, in order, into out (k * sz bytes) from k blocks of sz bytes,
 * blocks[i] being block number blocknums[i]. Returns 0, or -1 when a block number is >= m or
 * repeated.
 */
int fec_decode(const fec_t *code, const unsigned char *const *blocks, const unsigned *blocknums,
               unsigned char *out, size_t sz);

void fec_free(fec_t *code);

#endif
