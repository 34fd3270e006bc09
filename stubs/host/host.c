/*
 * Stand-in for the host program's native layer: it defines every native method of the library
 * and passes each call on to the static method of the same name in host.Host, with the object
 * (or, for a static method, the class) that it was called on first.
 */
#include <jni.h>

static jclass host(JNIEnv *env) {
  static jclass cls;
  if (cls == NULL)
    cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "host/Host"));
  return cls;
}

#define LIST(...) __VA_ARGS__
#define METHOD(name, sig) (*env)->GetStaticMethodID(env, host(env), #name, "(Ljava/lang/Object;" sig)
#define HEAD(pkg, cls, name, type, params) \
  JNIEXPORT type JNICALL Java_com_evlavio_##pkg##_##cls##_##name(JNIEnv *env, jobject self LIST params)

/* params and args are lists in brackets, each item led by a comma. */
#define NATIVE(pkg, cls, name, type, kind, sig, params, args) HEAD(pkg, cls, name, type, params) { \
    return (*env)->CallStatic##kind##Method(env, host(env), METHOD(name, sig), self LIST args); }
#define NATIVE_VOID(pkg, cls, name, sig, params, args) HEAD(pkg, cls, name, void, params) { \
    (*env)->CallStaticVoidMethod(env, host(env), METHOD(name, sig), self LIST args); }
#define GET(cls, name, type, kind, sig) NATIVE(notetaker, cls, name, type, kind, ")" sig, (), ())

#define APPLET "Ljava/applet/Applet;"
#define STRING "Ljava/lang/String;"

NATIVE_VOID(applet, NTAppletFinder, appletAdded, APPLET STRING "II)V",
            (, jobject applet, jstring path, jint page, jint entry), (, applet, path, page, entry))

NATIVE_VOID(notetaker, NTObject, setPropertyChangeEventsEnabled, STRING "Z)V",
            (, jstring name, jboolean b), (, name, b))

NATIVE_VOID(notetaker, NTNotebook, appletHasFocus, APPLET ")V", (, jobject applet), (, applet))
GET(NTNotebook, getSectionCount, jint, Int, "I")
GET(NTNotebook, getSectionIdents, jlongArray, Object, "[J")
GET(NTNotebook, getText, jstring, Object, STRING)
GET(NTNotebook, getEntryFont, jobject, Object, "Ljava/awt/Font;")
GET(NTNotebook, isNotebookEditable, jboolean, Boolean, "Z")
GET(NTNotebook, getAppletDataPath, jstring, Object, STRING)

GET(NTSection, getPageCount, jint, Int, "I")
GET(NTSection, getPageIdents, jlongArray, Object, "[J")

GET(NTPage, getBackground, jobject, Object, "Ljava/awt/Color;")
GET(NTPage, getEntryCount, jint, Int, "I")
GET(NTPage, getText, jstring, Object, STRING)
GET(NTPage, getPageNumber, jint, Int, "I")
NATIVE_VOID(notetaker, NTPage, show, ")V", (), ())
GET(NTPage, getEntryIdents, jlongArray, Object, "[J")
GET(NTPage, getSectionIdent, jlong, Long, "J")
NATIVE(notetaker, NTPage, createEntry, jlong, Long, "J)J", (, jlong parent), (, parent))
NATIVE_VOID(notetaker, NTPage, deleteEntry, "J)V", (, jlong ident), (, ident))
NATIVE_VOID(notetaker, NTPage, deleteEntries, "[J)V", (, jlongArray idents), (, idents))
NATIVE_VOID(notetaker, NTPage, setPageEdited, ")V", (), ())

GET(NTEntry, getChildCount, jint, Int, "I")
GET(NTEntry, getText, jstring, Object, STRING)
NATIVE_VOID(notetaker, NTEntry, setText, STRING ")V", (, jstring text), (, text))
NATIVE_VOID(notetaker, NTEntry, setURL, "Ljava/net/URL;)V", (, jobject url), (, url))
NATIVE_VOID(notetaker, NTEntry, setHTML, STRING ")V", (, jstring html), (, html))
GET(NTEntry, getCategory, jstring, Object, STRING)
NATIVE_VOID(notetaker, NTEntry, setCategory, STRING ")V", (, jstring category), (, category))
GET(NTEntry, isSelected, jboolean, Boolean, "Z")
NATIVE_VOID(notetaker, NTEntry, setSelected, "Z)V", (, jboolean b), (, b))
NATIVE_VOID(notetaker, NTEntry, setBold, "Z)V", (, jboolean b), (, b))
NATIVE_VOID(notetaker, NTEntry, setTabInterval, "F)V", (, jfloat interval), (, interval))
NATIVE_VOID(notetaker, NTEntry, setTabIntervals, "[F)V", (, jfloatArray intervals), (, intervals))
NATIVE_VOID(notetaker, NTEntry, show, ")V", (), ())
GET(NTEntry, getParentIdent, jlong, Long, "J")
GET(NTEntry, getChildIdents, jlongArray, Object, "[J")
NATIVE(notetaker, NTEntry, getAppletEntryIdent, jlong, Long, APPLET ")J", (, jobject applet), (, applet))
NATIVE(notetaker, NTEntry, getAppletPageIdent, jlong, Long, APPLET ")J", (, jobject applet), (, applet))
