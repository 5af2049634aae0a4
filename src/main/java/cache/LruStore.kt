package cache

typealias LruStore = android.util.LruCache<Any, Any>
