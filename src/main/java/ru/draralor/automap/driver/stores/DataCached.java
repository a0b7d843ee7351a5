/*
 * Holds Cacheable models in one shared LRU cache, keyed by each model's getCacheKey string. The
 * lookup by Long id calls a static getCacheKey(Long) on the given class through reflection, which
 * builds the same key without needing an instance.
 */
package ru.draralor.automap.driver.stores;

import android.support.v4.util.LruCache;

import java.lang.reflect.Method;

import ru.draralor.automap.driver.models.Cacheable;

public enum DataCached {
    INSTANCE;
    private final static int CacheMaxSize = 100;

    /**
     * With LruCache's default sizing, each entry counts as one, so at most 100 models are kept and
     * the least recently used one is dropped first.
     */
    private final LruCache<String, Cacheable> cache = new LruCache<String, Cacheable>(CacheMaxSize);

    public Cacheable get(String id){
        return cache.get(id);
    }



    public <T extends Cacheable> T get(String key, Class<T> cls) {
        // If the model under the key is of another type, cast throws ClassCastException; a missing
        // key passes through as null.
        return cls.cast(get(key));
    }

    public <T extends Cacheable> T get(Long _id, Class<T> cls) {
        T res =  null;

        try {
            // the cache key is built by the type's static getCacheKey(Long)
            Method method = cls.getMethod("getCacheKey", Long.class);
            res = get((String) method.invoke(null, _id),cls);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public  <T extends Cacheable> boolean has(Long id, Class<T> cls) {
        return get(id,cls) != null;
    }

    public boolean has(String key){
        return cache.get(key) != null;
    }

    public void put(Cacheable model){
        if(model != null){
            cache.put(model.getCacheKey(),model);
        }
    }

    public void clear() {
        cache.evictAll();
    }

}
