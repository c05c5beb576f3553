/*
 * Stand-in for libDSLRFilters, the maker's native filter library, which can't be had here. It has only
 * the functions that NativeFilters declares: init, getSupportNEON and ycbcrDecodeLine. It reports no NEON,
 * so NativeJPEG does not load libDSLRJPEG (not built) and EosCamera decodes JPEG frames with BitmapFactory.
 * ycbcrDecodeLine hands its pixels on to Bitmap.setPixels. Built by the build (pom.xml) into native/.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_eu_chainfire_libdslr_NativeFilters_init(JNIEnv *env, jclass cls, jint cores)
{
	return 1;
}

JNIEXPORT jboolean JNICALL Java_eu_chainfire_libdslr_NativeFilters_getSupportNEON(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

static int clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/*
 * As EosCamera.decodeYcbcrFrame calls it: (data, offset, length, bitmap, first line, last line, half).
 * data holds lines of Y0 Cb Y1 Cr (4:2:2, 2 bytes a pixel) as wide as the bitmap; lines first..last of
 * the bitmap are decoded, each from its own source line, or with half set, from line y / 2.
 */
JNIEXPORT void JNICALL Java_eu_chainfire_libdslr_NativeFilters_ycbcrDecodeLine(JNIEnv *env, jclass cls, jbyteArray data,
		jint offset, jint length, jobject out, jint first, jint last, jint half)
{
	jclass bitmap = (*env)->GetObjectClass(env, out);
	jint w = (*env)->CallIntMethod(env, out, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
	jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
	jintArray row = (*env)->NewIntArray(env, w);
	jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
	jint *argb = (*env)->GetIntArrayElements(env, row, NULL);
	jint y, x;

	for (y = first; y <= last; y++) {
		const unsigned char *p = (const unsigned char *)src + offset + (half ? y / 2 : y) * w * 2;
		if ((p + w * 2) > ((const unsigned char *)src + offset + length)) break;
		for (x = 0; x + 1 < w; x += 2, p += 4) {
			int cb = p[1] - 128, cr = p[3] - 128, i;
			for (i = 0; i < 2; i++) {
				int l = p[i * 2] << 16;
				argb[x + i] = (jint)(0xFF000000u | (clamp((l + 91881 * cr) >> 16) << 16) |
						(clamp((l - 22554 * cb - 46802 * cr) >> 16) << 8) | clamp((l + 116130 * cb) >> 16));
			}
		}
		(*env)->ReleaseIntArrayElements(env, row, argb, JNI_COMMIT);
		(*env)->CallVoidMethod(env, out, setPixels, row, 0, w, 0, y, w, 1);
	}

	(*env)->ReleaseIntArrayElements(env, row, argb, 0);
	(*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
}
