/*
 * Resolves the host app's resource ids by name at runtime, so SDK code can find drawables,
 * layouts, view ids and the like without compiling against the app's R class. A singleton loads
 * each nested R class by reflection once and keeps them in static fields. getResId reads a public
 * static int field from the matching class, or asks Resources.getIdentifier when that class could
 * not be loaded. Static helpers also fetch the app label and icon and render a Drawable to a
 * Bitmap.
 */
package com.elberix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourceFinder {
    private static final String TAG = ResourceFinder.class.getName();
    private static ResourceFinder ins;

    private Context context;

    private static Class<?> drawableClass = null;
    private static Class<?> layoutClass = null;
    public static Class<?> idClass = null;
    private static Class<?> animClass = null;
    private static Class<?> styleClass = null;
    private static Class<?> stringClass = null;
    private static Class<?> arrayClass = null;

    /**
     * The context passed on the first call wins; later calls return the same instance whatever
     * context they pass.
     */
    public static ResourceFinder getInstance(Context context) {
        if (ins == null) {
            ins = new ResourceFinder(context);
        }
        return ins;
    }

    private ResourceFinder(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        try {
            // Any R class that cannot be found is logged and left null; lookups of that kind then
            // use the getIdentifier path in getResId.
            drawableClass = Class.forName(this.context.getPackageName() + ".R$drawable");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            layoutClass = Class.forName(this.context.getPackageName() + ".R$layout");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            idClass = Class.forName(this.context.getPackageName() + ".R$id");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            animClass = Class.forName(this.context.getPackageName() + ".R$anim");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            styleClass = Class.forName(this.context.getPackageName() + ".R$style");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            stringClass = Class.forName(this.context.getPackageName() + ".R$string");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }

        try {
            arrayClass = Class.forName(this.context.getPackageName() + ".R$array");
        } catch (ClassNotFoundException nnfe) {
            Log.e(TAG, nnfe.getMessage());
        }
    }

    public int getDrawableId(String name) {
        return getResId(drawableClass, name,"drawable");
    }

    private int getLayoutId(String name) {
        return getResId(layoutClass, name,"layout");
    }

    public int getViewId(String name) {
        return getResId(idClass, name,"id");
    }

    private int getAnimId(String name) {
        return getResId(animClass, name,"anim");
    }

    private int getStyleId(String name) {
        return getResId(styleClass, name,"style");
    }

    private int getStringId(String name) {
        return getResId(stringClass, name,"string");
    }

    private int getArrayId(String name) {
        return getResId(arrayClass, name,"array");
    }

    /**
     * With a null cls it calls getIdentifier with fieldType as the resource type and the app
     * package; 0 means not found and becomes IllegalArgumentException. For example,
     * getDrawableId("logo") with R$drawable unloaded calls getIdentifier("logo", "drawable",
     * package).
     */
    public final int getResId(Class<?> cls, String fieldName,String fieldType) {
        if (cls == null) {
            Log.i(TAG, "getRes(null," + fieldName + ")");

            int id = context.getResources().getIdentifier(fieldName, fieldType, context.getPackageName());
            if (id == 0)
                throw new IllegalArgumentException(
                        "ResClass is not initialized. Please make sure you have added neccessary resources."
                                + " Also make sure you have "
                                + context.getPackageName()
                                + ".R$* configured in obfuscation. field=" + fieldName);
            return id;
        }

        try {
            Field field = cls.getField(fieldName);
            return field.getInt(fieldName);
        } catch (Exception e) {
            // The fields are static, so the argument to getInt is ignored; a failure such as
            // NoSuchFieldException for an unknown name is logged twice and then rethrown unchanged
            // through sneakyThrow.
            Log.e(TAG, "getRes(" + cls.getName() + ", " + fieldName + ")", e);
            Log.e(TAG,"Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ",e);
            // 原样抛出原始异常
            throw sneakyThrow(e);
        }

    }

    /**
     * Finds R.styleable.<resource>_<attr> by scanning R's nested classes for one named styleable,
     * then its fields. For example, resource "Banner" and attr "ratio" looks for Banner_ratio.
     * Returns 0 when nothing matches or reflection fails.
     */
    private int getStyleableId(String resource, String attr) {
        String classStringPrefix = context.getPackageName() + ".R";
        String r = "styleable";
        String name = resource + '_' + attr;
        try {
            Class<?> parsedClass = Class.forName(classStringPrefix);
            Class<?>[] classes = parsedClass.getClasses();
            for (Class<?> curClass : classes) {
                if (curClass.getSimpleName().equals(r)) {
                    Field[] fes = curClass.getFields();
                    for (Field fe : fes) {
                        if (fe.getName().equals(name)) {
                            return Integer.parseInt(fe.get(name) + "");
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the int[] attribute set named resourceName from R$styleable, or null if no field
     * matches or reflection fails.
     */
    private int[] getStyleableArray(String resourceName) {
        String classStringPrefix = context.getPackageName() + ".R$styleable";
        try {
            Field[] fes = Class.forName(classStringPrefix).getFields();
            for (Field fe : fes) {
                if (fe.getName().equals(resourceName))
                    return (int[]) fe.get(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    public static Drawable getAppIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap. Opaque drawables use RGB_565,
     * which takes half the memory; all others use ARGB_8888 to keep alpha. A drawable with no
     * intrinsic size reports -1, which createBitmap rejects.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The unchecked generic cast lets a checked exception leave a method that declares none,
     * because T is inferred as RuntimeException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
