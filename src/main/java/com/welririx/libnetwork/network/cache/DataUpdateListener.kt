/*
 * Contract for the code that stores and loads cached JSON; each method answers through its
 * callback, which DataHelper waits on.
 */
package com.welririx.libnetwork.network.cache

interface DataUpdateListener {
    fun readCache(api:String,params: Map<String, Any>?,isUserData:Boolean,cacheName: String?,tag: String?, callback: (String?) -> Unit)
    fun writeCache(api:String,params: Map<String, Any>?,isUserData:Boolean,jsonString:String?,cacheName: String?,tag: String?, callback: (Boolean) -> Unit)
}
