/*
 * Resolves a color resource id to a ColorStateList. On API 23 and up it delegates to
 * Context.getColorStateList. Below that it inflates the list itself and caches it per Context: a
 * weak map from Context to a SparseArray of CachedColorState keyed by resource id, read and
 * written only under cacheLock. Each cached entry is reused only while the Context's current
 * Configuration equals the one stored with it. Plain color values and failed inflations go to the
 * framework lookup and are not cached, and getDrawable forwards to the AppCompat resource manager.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint("RestrictedAPI")
public final class ColorStateCompat {
  /**
   * One TypedValue per thread, created lazily and reused so that resolving a value does not
   * allocate on every call.
   */
  public static final ThreadLocal<TypedValue> tempValue = new ThreadLocal();
  /**
   * Weak keys let a Context's cached lists be dropped once the Context is no longer reachable;
   * every access holds cacheLock.
   */
  public static final WeakHashMap<Context, SparseArray<CachedColorState>> configCache = new WeakHashMap(0);
  public static final Object cacheLock = new Object();
  public ColorStateCompat() {
  }

  public static ColorStateList resolveColorStateList(Context context, int id) {
    if (Build.VERSION.SDK_INT >= 23) {
      return context.getColorStateList(id);
    } else {
      Object lock = cacheLock;
      ColorStateList stateList = null;
      synchronized(lock) {
        SparseArray<ColorStateCompat.CachedColorState> cache = configCache.get(context);
        ColorStateCompat.CachedColorState result = null;
        if (cache != null && cache.size() > 0) {
          result = cache.get(id);
          if (result != null) {
            // a cached list is only reused under the configuration it was inflated for
            if (result.configuration.equals(context.getResources().getConfiguration())) {
              stateList = result.colorStateList;
            } else {
              // Removed so the list is inflated again below for the current configuration.
              cache.remove(id);
            }
          }
        }
      }

      if (stateList != null) {
        return stateList;
      } else {
        Resources r = context.getResources();
        ThreadLocal<TypedValue> values = tempValue;
        TypedValue value = values.get();
        if (value == null) {
          value = new TypedValue();
          values.set(value);
        }

        // resolveRefs is true, so an attribute or alias is followed to its final value before the
        // type check.
        r.getValue(id, value, true);
        // types 28..31 are plain color ints; anything else is inflated from XML
        if (value.type < 28 || value.type > 31) {
          Resources res = context.getResources();
          XmlResourceParser parser = res.getXml(id);

          try {
            stateList = ColorStateListInflaterCompat.createFromXml(res, parser, context.getTheme());
          } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
          }
        }

        // Only lists inflated from XML reach the cache; the per-Context SparseArray is created on
        // its first insert.
        if (stateList != null) {
          lock = cacheLock;
          synchronized(lock) {
            SparseArray<CachedColorState> entries = configCache.get(context);
            if (entries == null) {
              entries = new SparseArray();
              configCache.put(context, entries);
            }

            entries.append(id, new CachedColorState(stateList, context.getResources().getConfiguration()));
            return stateList;
          }
        } else {
          // Plain colors and failed inflations are handed to the framework lookup.
          if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(id);
          } else {
            return context.getResources().getColorStateList(id);
          }
        }
      }
    }
  }

  public static Drawable getDrawable(Context context, int resId) {
    return ResourceManagerInternal.get().getDrawable(context, resId);
  }

  public static class CachedColorState {
    public final ColorStateList colorStateList;
    public final Configuration configuration;

    public CachedColorState(ColorStateList csl, Configuration config) {
      colorStateList = csl;
      configuration = config;
    }
  }
}
