/*
 * JNI entry of org.calvito.ZFec: rebuilds a content from k of its m erasure-coded blocks.
 */
#include <jni.h>
#include <stdlib.h>

#include "fec.h"

/*
 * fragments holds k direct buffers of the same size, their block numbers in fragidxs; data is a
 * direct buffer of k times that size. Writes the k primary blocks, in order, into data and
 * returns their size, or a negative value when the input can't be decoded.
 */
JNIEXPORT jint JNICALL Java_org_calvito_ZFec_zfec_1decode(JNIEnv *env, jobject self, jint m,
        jobjectArray fragments, jintArray fragidxs, jobject data)
{
    jsize k = (*env)->GetArrayLength(env, fragments);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, data);
    const unsigned char **blocks;
    unsigned *blocknums;
    jint *idxs;
    jlong sz = 0;
    fec_t *code;
    int ret = -1, ok = 1;
    jsize i;

    if (k != (*env)->GetArrayLength(env, fragidxs) || out == NULL)
        return -1;
    code = fec_new((unsigned)k, (unsigned)m);
    if (code == NULL)
        return -1;
    blocks = malloc(k * sizeof *blocks);
    blocknums = malloc(k * sizeof *blocknums);
    idxs = (*env)->GetIntArrayElements(env, fragidxs, NULL);
    for (i = 0; i < k; i++) {
        jobject fragment = (*env)->GetObjectArrayElement(env, fragments, i);

        blocks[i] = (*env)->GetDirectBufferAddress(env, fragment);
        sz = (*env)->GetDirectBufferCapacity(env, fragment);
        blocknums[i] = (unsigned)idxs[i];
        (*env)->DeleteLocalRef(env, fragment);
        if (blocks[i] == NULL)
            ok = 0;
    }
    (*env)->ReleaseIntArrayElements(env, fragidxs, idxs, JNI_ABORT);
    if (ok && k * sz <= (*env)->GetDirectBufferCapacity(env, data)
            && fec_decode(code, blocks, blocknums, out, (size_t)sz) == 0)
        ret = (jint)(k * sz);
    free(blocks);
    free(blocknums);
    fec_free(code);
    return ret;
}
