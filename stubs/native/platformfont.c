/*
 * Stand-in for the platform library behind RasterOutputManager.getPlatformFontVar: this
 * platform has no platform-font setting, so the answer is always false.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_sun_java2d_loops_RasterOutputManager_getPlatformFontVar(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
