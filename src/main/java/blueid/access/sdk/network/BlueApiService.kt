/*
 * Declares the server endpoints the SDK calls, as a Retrofit interface whose annotations Retrofit
 * turns into HTTP requests. Every method is a suspend call, and all but downloadAVRFile return
 * Sandwich's ApiResponse, so HTTP errors and exceptions come back as values the caller inspects
 * rather than as throws. Authenticated calls send the SDK JWT in the x-sdk-token header, while
 * claimIdentity relies only on the activation token in its path. The two @Url methods take a full
 * address that replaces the base URL.
 */
package blueid.access.sdk.network

import blueid.access.sdk.network.dto.AVRInfo
import blueid.access.sdk.network.dto.BlueAccessIdentityDTO
import blueid.access.sdk.network.dto.BlueAccessObjectDTO
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialRequest
import blueid.access.sdk.network.dto.BlueAcknowledgeOfflineCredentialResult
import blueid.access.sdk.network.dto.BlueBlacklistEntriesResult
import blueid.access.sdk.network.dto.BlueCheckDeviceConfigurationRequest
import blueid.access.sdk.network.dto.BlueClaimAccessDeviceRequest
import blueid.access.sdk.network.dto.BlueClaimAccessDeviceResult
import blueid.access.sdk.network.dto.BlueCreateDeviceConfigurationRequest
import blueid.access.sdk.network.dto.BlueDeviceConfigurationResult
import blueid.access.sdk.network.dto.BlueGenerateUnclaimedDeviceAccessTokenRequest
import blueid.access.sdk.network.dto.BlueGenerateUnclaimedDeviceAccessTokenResult
import blueid.access.sdk.network.dto.BlueGetBlacklistEntriesRequest
import blueid.access.sdk.network.dto.BlueGetDeviceRequest
import blueid.access.sdk.network.dto.BlueGetDeviceResult
import blueid.access.sdk.network.dto.BlueLatestFirmwareRequest
import blueid.access.sdk.network.dto.BlueLatestFirmwareResult
import blueid.access.sdk.network.dto.BlueMobileAccessSynchronizationRequest
import blueid.access.sdk.network.dto.BlueMobileAccessSynchronizationResult
import blueid.access.sdk.network.dto.BlueNfcAccessSynchronizationResult
import blueid.access.sdk.network.dto.BlueOfflineAccessSynchronizationRequest
import blueid.access.sdk.network.dto.BlueOfflineAccessSynchronizationResult
import blueid.access.sdk.network.dto.BlueProvisioningRequest
import blueid.access.sdk.network.dto.BlueProvisioningResponse
import blueid.access.sdk.network.dto.BluePushDeviceSystemStatusRequest
import blueid.access.sdk.network.dto.BluePushDeviceSystemStatusResult
import blueid.access.sdk.network.dto.BluePushEventsRequest
import blueid.access.sdk.network.dto.BluePushEventsResult
import blueid.access.sdk.network.dto.BluePushSystemLogEntriesResult
import blueid.access.sdk.network.dto.BluePushSystemLogsRequest
import blueid.access.sdk.network.dto.BlueUnclaimAccessDeviceRequest
import blueid.access.sdk.network.dto.BlueUnclaimAccessDeviceResult
import blueid.access.sdk.network.dto.BlueUpdateDeviceSystemStatusRequest
import com.skydoves.sandwich.ApiResponse
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Being internal, these endpoints are reachable only from inside the SDK module, not from the apps
 * that use it.
 */
internal interface BlueApiService {
    /**
     * Sends no x-sdk-token header; the activation token is put into the path, and Retrofit
     * URL-encodes it as one path segment.
     */
    @GET("/sdk/identities/claim/{activationToken}")
    suspend fun claimIdentity(@Path("activationToken") activationToken: String): ApiResponse<BlueAccessIdentityDTO>

    @POST("/sdk/devices/ng/provisioning")
    suspend fun getProvisioning(
        @Header("x-sdk-token") jwt: String, @Body request: BlueProvisioningRequest
    ): ApiResponse<BlueProvisioningResponse>

    /**
     * The JWT comes first and the request second here and in getProvisioning; other methods list
     * the body first, which Retrofit ignores but positional Kotlin callers must follow.
     */
    @POST("/sdk/access/mobile")
    suspend fun synchronizeMobileAccessWithIdentity(
        @Header("x-sdk-token") jwt: String, @Body request: BlueMobileAccessSynchronizationRequest
    ): ApiResponse<BlueMobileAccessSynchronizationResult>

    @POST("/sdk/access/nfc")
    suspend fun synchronizeNfcAccessWithIdentity(
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueNfcAccessSynchronizationResult>

    @POST("/sdk/devices/claim")
    suspend fun claimAccessDevice(
        @Body request: BlueClaimAccessDeviceRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueClaimAccessDeviceResult>

    @POST("/sdk/devices/unclaim")
    suspend fun unclaimAccessDevice(
        @Body request: BlueUnclaimAccessDeviceRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueUnclaimAccessDeviceResult>

    @POST("/sdk/devices/generateUnclaimedDeviceAccessToken")
    suspend fun generateUnclaimedDeviceAccessToken(
        @Body request: BlueGenerateUnclaimedDeviceAccessTokenRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueGenerateUnclaimedDeviceAccessTokenResult>

    /**
     * Decodes a JSON array into a list, so an empty array gives a successful response holding an
     * empty list.
     */
    @GET("/sdk/identities/list")
    suspend fun getIdentities(@Header("x-sdk-token") jwt: String): ApiResponse<List<BlueAccessIdentityDTO>>

    @GET("/sdk/identities/details")
    suspend fun getIdentityDetails(@Header("x-sdk-token") jwt: String): ApiResponse<BlueAccessIdentityDTO>

    @POST("/sdk/devices/configuration")
    suspend fun createDeviceConfiguration(
        @Body request: BlueCreateDeviceConfigurationRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueDeviceConfigurationResult>

    /**
     * The body is read as a bare Boolean rather than a DTO, so the reply must be a plain true or
     * false.
     */
    @POST("/sdk/devices/checkConfiguration")
    suspend fun checkDeviceConfiguration(
        @Body request: BlueCheckDeviceConfigurationRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<Boolean>

    @POST("/sdk/events/push")
    suspend fun pushEvents(
        @Body request: BluePushEventsRequest, @Header("x-sdk-token") jwt: String
    ): ApiResponse<BluePushEventsResult>

    @POST("/sdk/devices/pushLogs")
    suspend fun pushSystemLogs(
        @Body request: BluePushSystemLogsRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BluePushSystemLogEntriesResult>

    @POST("/sdk/devices/getblacklistentries")
    suspend fun getBlacklistEntries(
        @Body request: BlueGetBlacklistEntriesRequest, @Header("x-sdk-token") jwt: String

    ): ApiResponse<BlueBlacklistEntriesResult>

    /**
     * With ApiResponse<Unit> any response body is dropped; the caller only learns whether the call
     * succeeded.
     */
    @POST("/sdk/devices/updateDeviceSystemStatus")
    suspend fun updateDeviceSystemStatus(
        @Body request: BlueUpdateDeviceSystemStatusRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<Unit>

    @POST("/sdk/access/offline")
    suspend fun synchronizeOfflineAccess(
        @Body request: BlueOfflineAccessSynchronizationRequest, @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueOfflineAccessSynchronizationResult>

    /**
     * Takes its own request type and returns its own result, apart from synchronizeOfflineAccess
     * above.
     */
    @POST("/sdk/access/offline/ack")
    suspend fun acknowledgeOfflineCredential(
        @Body request: BlueAcknowledgeOfflineCredentialRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueAcknowledgeOfflineCredentialResult>

    @POST("/sdk/devices/latestFirmware")
    suspend fun getLatestFirmware(
        @Body request: BlueLatestFirmwareRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueLatestFirmwareResult>

    @POST("/sdk/devices/get")
    suspend fun getDevice(
        @Body request: BlueGetDeviceRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BlueGetDeviceResult>

    @POST("/sdk/devices/status/push")
    suspend fun pushDeviceSystemStatus(
        @Body request: BluePushDeviceSystemStatusRequest,
        @Header("x-sdk-token") jwt: String
    ): ApiResponse<BluePushDeviceSystemStatusResult>

    @Streaming
    @GET
    suspend fun downloadAVRFile(
        @Url fileUrl: String
    ): ResponseBody

    /**
     * The full address in fileUrl replaces the base URL, and the JSON object is decoded into a map
     * from each key to its list of AVRInfo.
     */
    @GET
    suspend fun getAllAVRs(
        @Url fileUrl: String
    ): ApiResponse<Map<String, List<AVRInfo>>>

    /**
     * Unlike the other paths this one has no leading slash, so Retrofit resolves it against the
     * base URL including its path, while leading-slash paths resolve from the host root.
     */
    @POST("sdk/objects/list")
    suspend fun getAccessObjects(@Header("x-sdk-token") jwt: String):ApiResponse<List< BlueAccessObjectDTO>>

}
