package com.google.android.gms.common.internal

// A typeface loader (b) beside the cache of its results (c).
class r_2(val b: Any, val c: Any)
