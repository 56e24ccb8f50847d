/*
 * Linux side of com.meltatra.im.jni.JNILink: only the idle and activity checks,
 * read from the X screen-saver extension (libXss). Both calls block, polling once a second.
 * A display that can't be opened ends the call at once with an UnsatisfiedLinkError,
 * which JNILink turns into false (so IdleChecker stops).
 */
#include <jni.h>
#include <unistd.h>
#include <X11/Xlib.h>
#include <X11/extensions/scrnsaver.h>

/* Opens the display and its screen-saver info; throws and returns NULL when it can't. */
static Display *open_display(JNIEnv *env, XScreenSaverInfo **info)
{
    int event_base, error_base;
    Display *dpy = XOpenDisplay(NULL);
    if (dpy != NULL && XScreenSaverQueryExtension(dpy, &event_base, &error_base)
            && (*info = XScreenSaverAllocInfo()) != NULL)
        return dpy;
    if (dpy != NULL)
        XCloseDisplay(dpy);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"),
                     "no X display with the screen-saver extension");
    return NULL;
}

/* Milliseconds since the last input on the display. */
static unsigned long idle_ms(Display *dpy, XScreenSaverInfo *info)
{
    XScreenSaverQueryInfo(dpy, DefaultRootWindow(dpy), info);
    return info->idle;
}

/* Returns once the display has had no input for the given number of seconds. */
JNIEXPORT void JNICALL Java_com_meltatra_im_jni_JNILink_nativeIsIdle(JNIEnv *env, jclass cls, jint seconds)
{
    XScreenSaverInfo *info;
    Display *dpy = open_display(env, &info);
    if (dpy == NULL)
        return;
    while (idle_ms(dpy, info) < (unsigned long) seconds * 1000UL)
        sleep(1);
    XFree(info);
    XCloseDisplay(dpy);
}

/* Returns 1 once input resumes: the idle time drops below what it was at the last poll. */
JNIEXPORT jint JNICALL Java_com_meltatra_im_jni_JNILink_nativeIsActive(JNIEnv *env, jclass cls)
{
    XScreenSaverInfo *info;
    unsigned long last, now;
    Display *dpy = open_display(env, &info);
    if (dpy == NULL)
        return 0;
    last = idle_ms(dpy, info);
    while ((now = idle_ms(dpy, info)) >= last) {
        last = now;
        sleep(1);
    }
    XFree(info);
    XCloseDisplay(dpy);
    return 1;
}
