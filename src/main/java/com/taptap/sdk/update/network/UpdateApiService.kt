/*
 * Declares the Retrofit-style endpoint used to ask the server for a game's latest-version result
 * as a suspending call.
 */
package com.taptap.sdk.update.network

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.retrofit2.http.GET
import com.taptap.sdk.retrofit2.http.Query
import com.taptap.sdk.update.bean.ForceUpdateResult

@Module(
    name = "TapUpdate", version = "4.9.0"
)

internal interface UpdateApiService {

    /**
     * Sends package name and version code as the identifier and app_version_code query parameters.
     */
    @GET("/app/v1/get-latest")
    suspend fun checkForceUpdate(
        @Query("identifier") gamePackageName: String,
        @Query("app_version_code") gameVersion: Int
    ): ForceUpdateResult
}
