// Stands in for the SDK's cloud backend: the HTTP API of network/BlueApiService.kt that the SDK reaches
// at EnvironmentConfig.baseUrl, and the firmware and AVR files it serves. A server on 127.0.0.1 (okhttp's
// MockWebServer with a Dispatcher of our own) that answers each endpoint from the state it keeps:
// identities it hands out by activation code, sites' devices and access objects, the BlueSPTokens it
// signs per identity, device and action, device configurations, and the events, logs and status pushed
// to it; and the kiosk refresh WebSocket (wsskiosk), which relays the APDUs it keeps per card to the
// SDK's NFC reader. Test-side code, not part of the SDK's jar.
package stubs.backend

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.time.LocalDateTime
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/** A backend on 127.0.0.1:[port] (a free port for 0). */
class Backend(port: Int = 0) : Dispatcher(), AutoCloseable {
    /** An identity of a site; [status] is one of pending/available/delivered/activated/expired/revoked. */
    class Identity(
        val identityId: String, val role: String, val siteId: Int, var status: String,
        var validFrom: LocalDateTime?, var validTo: LocalDateTime?, val name: String?,
    ) {
        val keys: KeyPair = ecKeyPair()
        /** The objects whose devices it opens, with the access type its tokens grant. */
        val access = mutableMapOf<Int, BlueCore.BlueAccessType>()
        var credentialId = "cred-$identityId"
        /** Whether a mobile sync has handed out its current tokens (a later unforced sync gets noRefresh). */
        var synced = false
        /** The card configuration an offline sync last issued (an unforced sync of the same one gets noRefresh). */
        var offline: BlueCore.BlueOssSoConfiguration? = null
    }

    class Device(val deviceId: String, val hardwareType: BlueCore.BlueHardwareType, val hardwareVersion: Int) {
        /** The terminal's own key; its public half goes to the SDK with the tokens. */
        val terminalKeys: KeyPair = ecKeyPair()
        var siteId: Int? = null
        var configId = "cfg-$deviceId-1"
        /** A configuration the device has not fetched yet. */
        var configPending = true
        var pushedStatus: JsonObject? = null
    }

    class AccessObject(val objectId: Int, val siteId: Int, var name: String, val description: String?) {
        val deviceIds = mutableListOf<String>()
    }

    /** What the kiosk does to a card: the APDUs (hex) it sends and the credentials it refreshes with them. */
    class KioskCard(val apdus: List<String>, val credentialIds: List<String>) {
        val responses = mutableListOf<String>()
    }

    /** A firmware release; its file is the DFU package made from [version] (firmwarePackage). */
    class Firmware(val version: Int, val testVersion: Int?) {
        val file: ByteArray get() = firmwarePackage(version)
    }

    val organization = "Stand-in Org"
    val siteNames = mutableMapOf(1 to "Site 1")
    val identities = mutableMapOf<String, Identity>()
    val activationCodes = mutableMapOf<String, String>()
    val devices = mutableMapOf<String, Device>()
    val objects = mutableMapOf<Int, AccessObject>()
    /** Blacklisted credential ids per site, with the time their entry ends. */
    val blacklist = mutableMapOf<Int, MutableMap<String, LocalDateTime>>()
    val events = mutableListOf<JsonObject>()
    val systemStatuses = mutableListOf<BlueSystem.BlueSystemStatus>()
    val logs = mutableListOf<JsonObject>()
    val acknowledged = mutableSetOf<String>()
    /** The other sites whose configurations a site's cards carry too (shared configurations), per site. */
    val sharedSites = mutableMapOf<Int, List<Int>>()
    val kioskCards = mutableMapOf<String, KioskCard>()
    var production: Firmware? = null
    var test: Firmware? = null
    /** AVR firmware files per hardware name: (major, minor, build) to the file. */
    val avrs = mutableMapOf<String, MutableMap<Triple<Int, Int, Int>, ByteArray>>()
    /** The key the backend signs its BlueSPTokens with; terminals hold its public half. */
    val tokenKeys: KeyPair = ecKeyPair()

    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), port)
    }
    val baseUrl: String get() = server.url("/").toString()
    /** The address of the AVR list. */
    val avrListUrl: String get() = server.url("/files/avrs.json").toString()

    override fun close() = server.shutdown()

    /** Adds an identity; [activationCode] lets the SDK claim it. */
    @Synchronized
    fun addIdentity(
        identityId: String, role: String = "regular", siteId: Int = 1, status: String = "available",
        validFrom: LocalDateTime? = LocalDateTime.now().minusDays(1), validTo: LocalDateTime? = LocalDateTime.now().plusYears(1),
        activationCode: String? = null, name: String? = "Identity $identityId",
    ): Identity = Identity(identityId, role, siteId, status, validFrom, validTo, name).also {
        identities[identityId] = it
        activationCodes.remove(activationCode)
        activationCode?.let { code -> activationCodes[code] = identityId }
    }

    /** Adds a device claimed into [siteId] as access object [objectId] (or an unclaimed one with null). */
    @Synchronized
    fun addDevice(
        deviceId: String, siteId: Int? = 1, objectId: Int = objects.size + 1, objectName: String = "Door $deviceId",
        hardwareType: BlueCore.BlueHardwareType = BlueCore.BlueHardwareType.TestHardware,
    ): Device = Device(deviceId, hardwareType, 1).also { device ->
        devices[deviceId] = device
        if (siteId != null) place(device, siteId, objectId, objectName)
    }

    private fun place(device: Device, siteId: Int, objectId: Int, objectName: String) {
        device.siteId = siteId
        objects.getOrPut(objectId) { AccessObject(objectId, siteId, objectName, null) }.deviceIds += device.deviceId
        identities.values.forEach { it.synced = false }
    }

    /** Grants [identityId] access to the devices of [objectId]. */
    @Synchronized
    fun grant(identityId: String, objectId: Int, accessType: BlueCore.BlueAccessType = BlueCore.BlueAccessType.DefaultTime) {
        identities.getValue(identityId).apply { access[objectId] = accessType; synced = false }
    }

    private class Reply(val code: Int, val body: JsonElement) : Exception()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it) }
        return try {
            val reply: Any = when {
                path == "/wsskiosk" -> return MockResponse().withWebSocketUpgrade(Kiosk(request.requestUrl!!.queryParameter("nfcCardId")))
                path.startsWith("/sdk/identities/claim/") -> claim(path.substringAfterLast('/'))
                path.startsWith("/files/") -> return file(path.removePrefix("/files/"))
                else -> answer(path, caller(request), body)
            }
            if (reply is ByteArray) MockResponse().setBody(Buffer().write(reply))
            else MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
        } catch (reply: Reply) {
            MockResponse().setResponseCode(reply.code).setHeader("Content-Type", "application/json").setBody(reply.body.toString())
        }
    }

    private fun fail(code: Int, message: String): Nothing = throw Reply(code, buildJsonObject { put("message", message) })

    /** The identity whose ES256 JWT (header x-sdk-token, claims identityId and exp in seconds) signs the call. */
    private fun caller(request: RecordedRequest): Identity {
        val jwt = request.getHeader("x-sdk-token") ?: fail(401, "Missing x-sdk-token")
        val parts = jwt.split('.')
        if (parts.size != 3) fail(401, "Malformed token")
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        val identity = identities[claims["identityId"]?.jsonPrimitive?.content] ?: fail(401, "No identity found")
        if (!verify(identity.keys.public, "${parts[0]}.${parts[1]}".toByteArray(), Base64.getUrlDecoder().decode(parts[2]))) {
            fail(401, "Invalid token signature")
        }
        if ((claims["exp"]?.jsonPrimitive?.long ?: 0) * 1000 < System.currentTimeMillis()) fail(401, "Token expired")
        if (identity.status.equals("expired", true) || identity.validTo?.isBefore(LocalDateTime.now()) == true) {
            identity.status = "expired"
            fail(401, "Identity has expired")
        }
        if (identity.status.equals("revoked", true)) fail(401, "Identity has been revoked")
        return identity
    }

    private fun claim(code: String): JsonObject {
        val identity = identities[activationCodes.remove(code)] ?: fail(404, "Activation code not found")
        identity.status = "activated"
        return identity.toJson(withPrivateKey = true)
    }

    private fun answer(path: String, caller: Identity, body: JsonElement): Any {
        fun device(): Device = devices[body.jsonObject["deviceId"]?.jsonPrimitive?.content] ?: fail(404, "Device not found")
        fun siteDevice(): Device = device().also { if (it.siteId != caller.siteId) fail(403, "Device is not of this site") }
        return when (path) {
            "/sdk/identities/details" -> caller.toJson(withPrivateKey = false)
            "/sdk/identities/list" -> if (!caller.role.equals("nfcWriter", true)) fail(403, "Only an NFC writer lists identities") else JsonArray(identities.values.filter { it.siteId == caller.siteId && it !== caller }.map { it.toJson(true) })
            "/sdk/access/mobile" -> mobileAccess(caller, body.jsonObject["forceRefresh"]?.jsonPrimitive?.booleanOrNull == true)
            "/sdk/access/nfc" -> buildJsonObject {
                put("credentialId", caller.credentialId)
                put("noRefresh", false)
                val desfire = BlueCore.BlueOssMifareDesfireConfiguration.newBuilder().setAid(0xB1E000 + caller.siteId)
                put("ossSoSettings", b64(BlueCore.BlueOssSoSettings.newBuilder().setMifareDesfireConfig(desfire).build()))
                put("ossSidSettings", b64(BlueCore.BlueOssSidSettings.newBuilder().setMifareDesfireConfig(desfire).build()))
            }
            "/sdk/devices/claim" -> {
                val device = device()
                if (device.siteId != null) fail(409, "Device is already claimed")
                place(device, caller.siteId, (objects.keys.maxOrNull() ?: 0) + 1, body.jsonObject["object"]!!.jsonPrimitive.content)
                caller.access[objects.values.first { device.deviceId in it.deviceIds }.objectId] = BlueCore.BlueAccessType.DefaultTime
                buildJsonObject { put("site", siteNames[caller.siteId] ?: "${caller.siteId}") }
            }
            "/sdk/devices/unclaim" -> {
                val device = device()
                val unclaimed = device.siteId == caller.siteId
                if (unclaimed) {
                    device.siteId = null
                    objects.values.forEach { it.deviceIds -= device.deviceId }
                    identities.values.forEach { it.synced = false }
                }
                buildJsonObject { put("unclaimed", unclaimed) }
            }
            "/sdk/devices/generateUnclaimedDeviceAccessToken" -> {
                val device = device()
                if (device.siteId != null) fail(409, "Device is claimed")
                buildJsonObject {
                    put("token", b64(token(device.deviceId, caller, { setCommand(BlueCore.BlueSPTokenCommand.newBuilder().setCommand("PING")) })))
                    put("terminalPublicKey", Base64.getEncoder().encodeToString(device.terminalKeys.public.encoded))
                }
            }
            "/sdk/objects/list" -> JsonArray(objects.values.filter { it.siteId == caller.siteId }.map {
                buildJsonObject {
                    put("_id", "object-${it.objectId}"); put("objectId", it.objectId); put("name", it.name)
                    it.description?.let { d -> put("description", d) }
                    put("deviceIds", JsonArray(it.deviceIds.map(::JsonPrimitive)))
                }
            })
            "/sdk/devices/configuration" -> siteDevice().let {
                it.configPending = false
                buildJsonObject { put("systemConfiguration", b64(BlueSystem.BlueSystemConfig.newBuilder().setConfigId(it.configId).build())) }
            }
            "/sdk/devices/checkConfiguration" -> JsonPrimitive(siteDevice().configPending)
            "/sdk/devices/get" -> siteDevice().let {
                buildJsonObject {
                    put("configId", it.configId)
                    putJsonObject("hardware") {
                        put("name", it.hardwareType.name); put("vendor", "standin"); put("vendorName", "Stand-in Locks")
                        put("version", it.hardwareVersion); put("type", it.hardwareType.number)
                    }
                }
            }
            "/sdk/devices/latestFirmware" -> siteDevice().let {
                buildJsonObject {
                    production?.let { f -> put("production", f.toJson("production")) }
                    test?.let { f -> put("test", f.toJson("test")) }
                }
            }
            "/sdk/devices/updateDeviceSystemStatus" -> {
                systemStatuses += BlueSystem.BlueSystemStatus.parseDelimitedFrom(
                    Base64.getDecoder().decode(body.jsonObject["systemStatus"]!!.jsonPrimitive.content).inputStream()
                )
                JsonObject(emptyMap())
            }
            "/sdk/devices/status/push" -> {
                siteDevice().pushedStatus = body.jsonObject["systemStatus"]!!.jsonObject
                buildJsonObject { put("updated", true) }
            }
            "/sdk/events/push" -> {
                val pushed = (body.jsonObject["events"] as JsonArray).map { it.jsonObject }
                events += pushed
                buildJsonObject { put("storedEvents", JsonArray(pushed.map { it["sequenceId"]?.takeUnless { s -> s is JsonNull } ?: it["eventId"]!! })) }
            }
            "/sdk/devices/pushLogs" -> {
                siteDevice()
                val pushed = (body.jsonObject["logEntries"] as JsonArray).map { it.jsonObject }
                logs += pushed
                buildJsonObject { put("storedLogEntries", JsonArray(pushed.map { it["sequenceId"]!! })) }
            }
            "/sdk/devices/getblacklistentries" -> {
                val device = siteDevice()
                val limit = body.jsonObject["limit"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE
                val entries = BlueSystem.BlueBlacklistEntries.newBuilder()
                blacklist[device.siteId].orEmpty().entries.take(limit).forEach { (credentialId, until) ->
                    entries.addEntries(BlueSystem.BlueBlacklistEntry.newBuilder()
                        .setCredentialId(BlueCore.BlueCredentialId.newBuilder().setId(credentialId)).setExpiresAt(timestamp(until)))
                }
                buildJsonObject { put("blacklistEntries", b64(entries.build())) }
            }
            "/sdk/devices/ng/provisioning" -> {
                if (!caller.role.equals("maintenance", true)) fail(403, "Provisioning needs a maintenance identity")
                val hardware = body.jsonObject["hardware"]!!.jsonObject
                val serial = hardware["serialNumber"]?.jsonPrimitive?.content ?: "00000000000000000000"
                val deviceId = "NG" + serial.takeLast(6)
                val type = hardware["type"]?.jsonPrimitive?.content?.let { t -> BlueCore.BlueHardwareType.values().firstOrNull { it.name == t } }
                devices.getOrPut(deviceId) { Device(deviceId, type ?: BlueCore.BlueHardwareType.GenericHardware, hardware["version"]!!.jsonPrimitive.int) }
                buildJsonObject { put("provisioning", b64(BlueSystem.BlueSystemProvisioning.newBuilder().setDeviceId(deviceId).build())) }
            }
            "/sdk/access/offline" -> offlineAccess(caller, body.jsonObject)
            "/sdk/access/offline/ack" -> {
                val credentialId = body.jsonObject["credentialId"]!!.jsonPrimitive.content
                val issued = identities.values.any { it.siteId == caller.siteId && it.credentialId == credentialId && it.offline != null }
                buildJsonObject { put("ack", issued && acknowledged.add(credentialId)) }
            }
            else -> fail(404, "No route $path")
        }
    }

    /** Tokens for every device of the objects the identity opens: ossSoMobile for all, terminal commands for maintenance. */
    private fun mobileAccess(caller: Identity, force: Boolean): JsonObject = buildJsonObject {
        put("credentialId", caller.credentialId)
        put("siteId", caller.siteId)
        siteNames[caller.siteId]?.let { put("siteName", it) }
        if (caller.synced && !force) {
            put("noRefresh", true)
            return@buildJsonObject
        }
        caller.synced = true
        put("noRefresh", false)
        val granted = caller.access.mapNotNull { (objectId, type) -> objects[objectId]?.let { it to type } }
            .filter { it.first.siteId == caller.siteId }
        val tokens = granted.flatMap { (obj, type) ->
            obj.deviceIds.flatMap { deviceId ->
                val actions = if (caller.role.equals("maintenance", true)) maintenanceActions else emptyList()
                (listOf(ossSo(deviceId, caller, type)) + actions.map { action ->
                    token(deviceId, caller, { setCommand(BlueCore.BlueSPTokenCommand.newBuilder().setCommand(action)) })
                }).map { token ->
                    buildJsonObject {
                        put("deviceId", deviceId); put("deviceStatus", "active")
                        put("objectId", obj.objectId); put("objectName", obj.name); put("token", b64(token))
                    }
                }
            }
        }
        put("tokens", JsonArray(tokens))
        putJsonObject("deviceTerminalPublicKeys") {
            granted.flatMap { it.first.deviceIds }.distinct().forEach {
                put(it, Base64.getEncoder().encodeToString(devices.getValue(it).terminalKeys.public.encoded))
            }
        }
    }

    /**
     * An NFC writer's offline sync of a card holder (by identityId or credentialId): the card configuration of
     * the holder's site (credential, validity, doors of the objects it opens there, the site's blacklist), the
     * settings and configurations of the sites that share its cards, and whether the credential is yet to be
     * acknowledged; noRefresh when unforced and the card already has the current configuration.
     */
    private fun offlineAccess(caller: Identity, request: JsonObject): JsonObject {
        if (!caller.role.equals("nfcWriter", true)) fail(403, "Only an NFC writer writes cards")
        val credentialId = request["credentialId"]?.jsonPrimitive?.content
        val holder = identities.values.firstOrNull {
            it.siteId == caller.siteId && (it.identityId == request["identityId"]?.jsonPrimitive?.content || it.credentialId == credentialId)
        } ?: fail(404, "Credential not found")
        val configuration = cardConfiguration(holder, holder.siteId)
        val unchanged = holder.offline == configuration && request["forceRefresh"]?.jsonPrimitive?.booleanOrNull != true
        holder.offline = configuration
        return buildJsonObject {
            put("credentialId", holder.credentialId)
            put("noRefresh", unchanged)
            put("acknowledgeable", request["acknowledgeable"]?.jsonPrimitive?.booleanOrNull == true && holder.credentialId !in acknowledged)
            put("configuration", b64(configuration))
            put("provisioningConfiguration", b64(provisioning(holder.siteId)))
            holder.validTo?.let { put("validity", it.atZone(java.time.ZoneId.systemDefault()).toEpochSecond() * 1000) }
            put("sharedConfigurations", JsonArray(sharedSites[holder.siteId].orEmpty().map { site ->
                buildJsonObject {
                    put("configuration", b64(cardConfiguration(holder, site)))
                    val desfire = BlueCore.BlueOssMifareDesfireConfiguration.newBuilder().setAid(0xB1E000 + site)
                    put("ossSoSettings", b64(BlueCore.BlueOssSoSettings.newBuilder().setMifareDesfireConfig(desfire).build()))
                    put("ossSidSettings", b64(BlueCore.BlueOssSidSettings.newBuilder().setMifareDesfireConfig(desfire).build()))
                    put("provisioningConfiguration", b64(provisioning(site)))
                }
            }))
        }
    }

    /** What a card of [identity] holds for [siteId]: its credential, validity, doors (the objects it opens there) and the blacklist. */
    fun cardConfiguration(identity: Identity, siteId: Int): BlueCore.BlueOssSoConfiguration {
        val type = BlueCore.BlueOssSoCredentialType.newBuilder().setTypeSource(BlueCore.BlueOssCredentialTypeSource.Oss)
            .setOss(BlueCore.BlueOssSoCredentialTypeOss.newBuilder().setCredential(BlueCore.BlueOssSoCredentialTypeOssCredential.Standard))
        val data = BlueCore.BlueOssSoFileData.newBuilder().setSiteId(siteId)
            .setValidity(timestamp(identity.validTo ?: LocalDateTime.now().plusDays(1)))
        identity.access.filterKeys { objects[it]?.siteId == siteId }.toSortedMap().forEach { (objectId, accessType) ->
            data.addDoorInfoEntries(BlueCore.BlueOssSoDoorInfo.newBuilder().setId(objectId)
                .setAccessBy(BlueCore.BlueOssSoDoorInfoAccessBy.DoorId).setAccessType(accessType))
        }
        val blacklisted = BlueCore.BlueOssSoFileBlacklist.newBuilder()
        blacklist[siteId].orEmpty().keys.forEach { blacklisted.addEntries(BlueCore.BlueCredentialId.newBuilder().setId(it)) }
        return BlueCore.BlueOssSoConfiguration.newBuilder()
            .setInfo(BlueCore.BlueOssSoFileInfo.newBuilder().setCredentialType(type).setCredentialId(BlueCore.BlueCredentialId.newBuilder().setId(identity.credentialId)))
            .setData(data).setBlacklist(blacklisted).build()
    }

    /** The file sizes a site's cards get: room for each of its objects as a door. */
    private fun provisioning(siteId: Int) = BlueCore.BlueOssSoProvisioningConfiguration.newBuilder()
        .setNumberOfDoors(maxOf(1, objects.values.count { it.siteId == siteId })).setNumberOfEvents(20).setNumberOfBlacklistEntries(10).build()

    /** The OSS SO mobile token: 19-byte data file whose byte 10 marks an access right and byte 18 holds the access-type flags. */
    private fun ossSo(deviceId: String, identity: Identity, type: BlueCore.BlueAccessType): BlueCore.BlueSPToken {
        val data = ByteArray(19)
        data[10] = 1
        data[18] = when (type) { BlueCore.BlueAccessType.Toggle -> 4; BlueCore.BlueAccessType.ExtendedTime -> 2; else -> 0 }
        val info = identity.credentialId.toByteArray()
        return token(deviceId, identity, {
            setOssSo(BlueCore.BlueOssSoMobile.newBuilder().setInfoFile(ByteString.copyFrom(info)).setDataFile(ByteString.copyFrom(data)))
        })
    }

    /** A token for [deviceId] valid as long as the identity, signed (ECDSA P-256, SHA-256) over its unsigned bytes. */
    private fun token(deviceId: String, identity: Identity, payload: BlueCore.BlueSPToken.Builder.() -> Unit): BlueCore.BlueSPToken {
        val builder = BlueCore.BlueSPToken.newBuilder().setDeviceId(deviceId)
            .setValidFrom(timestamp(identity.validFrom ?: LocalDateTime.now()))
            .setValidTo(timestamp(identity.validTo ?: LocalDateTime.now().plusDays(1)))
            .apply(payload)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(tokenKeys.private); update(builder.build().toByteArray()); sign()
        }
        return builder.setSignature(ByteString.copyFrom(signature)).build()
    }

    /**
     * One kiosk refresh: "connected" with a connection id; after the SDK's "start", each APDU of the card
     * as "apduRequest", the next one after each "apduResponse"; then "done" with the card's credentials
     * as updated (or failed when the card's last answer was not 9000/9100), or "error" for an unknown card.
     */
    private inner class Kiosk(private val nfcCardId: String?) : WebSocketListener() {
        private val connectionId = java.util.UUID.randomUUID().toString()
        private var sent = 0

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send(buildJsonObject { put("type", "connected"); put("connectionId", connectionId) }.toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) = onMessage(webSocket, bytes.utf8())

        /** Answers the SDK's close, which ends the refresh, so the connection ends. */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@Backend) {
            val message = Json.parseToJsonElement(text).jsonObject
            val card = kioskCards[nfcCardId] ?: kioskCards[message["nfcCardId"]?.jsonPrimitive?.content]
            when (message["cmd"]?.jsonPrimitive?.content) {
                "start", "apduResponse" -> {}
                else -> { webSocket.close(1000, null); return }
            }
            if (card == null) {
                webSocket.send(buildJsonObject { put("type", "error"); put("message", "Unknown card $nfcCardId") }.toString())
                return
            }
            if (message["cmd"]!!.jsonPrimitive.content == "apduResponse") card.responses += message["data"]!!.jsonPrimitive.content
            if (sent < card.apdus.size) {
                webSocket.send(buildJsonObject {
                    put("type", "apduRequest")
                    putJsonObject("data") { put("hex", card.apdus[sent++]); put("connectionId", connectionId) }
                }.toString())
                return
            }
            val ok = card.responses.lastOrNull()?.let { it.endsWith("9000", true) || it.endsWith("9100", true) } ?: true
            webSocket.send(buildJsonObject {
                put("type", "done"); put("message", if (ok) "Refreshed" else "Card refused")
                putJsonObject("state") {
                    put(if (ok) "updated" else "failed", JsonArray(card.credentialIds.map {
                        buildJsonObject { put("credentialId", it); if (!ok) put("error", "Card refused") }
                    }))
                }
            }.toString())
        }
    }

    private fun file(name: String): MockResponse {
        if (name == "avrs.json") {
            val list = avrs.mapValues { (hw, files) ->
                JsonArray(files.keys.map { (major, minor, build) ->
                    buildJsonObject { put("major", major); put("minor", minor); put("build", build); put("url", server.url("/files/avr/$hw/$major.$minor.$build").toString()) }
                })
            }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(JsonObject(list).toString())
        }
        val bytes = when {
            name.startsWith("firmware/") -> listOfNotNull(production, test).firstOrNull { "firmware/${it.version}.zip" == name }?.file
            name.startsWith("avr/") -> name.split('/').let { p ->
                val v = p.getOrNull(2)?.split('.')?.mapNotNull { it.toIntOrNull() }
                if (v?.size == 3) avrs[p[1]]?.get(Triple(v[0], v[1], v[2])) else null
            }
            else -> null
        } ?: return MockResponse().setResponseCode(404)
        // AVR files come chunked, with no Content-Length, as a server that streams them sends them
        val response = MockResponse().setHeader("Content-Type", "application/octet-stream")
        return if (name.startsWith("avr/")) response.setChunkedBody(Buffer().write(bytes), 1024) else response.setBody(Buffer().write(bytes))
    }

    private fun Firmware.toJson(kind: String) = buildJsonObject {
        put("version", version); testVersion?.let { put("testVersion", it) }
        put("url", server.url("/files/firmware/$version.zip").toString() + "?$kind")
    }

    private fun Identity.toJson(withPrivateKey: Boolean) = buildJsonObject {
        put("identityId", identityId); put("role", role); put("organization", organization); put("siteId", siteId)
        put("status", status); name?.let { put("name", it) }
        put("organizationName", organization); siteNames[siteId]?.let { put("siteName", it) }
        validFrom?.let { put("validFrom", it.toJson()) }
        validTo?.let { put("validTo", it.toJson()) }
        if (withPrivateKey) put("privateKey", Base64.getEncoder().encodeToString(keys.private.encoded))
    }

    private fun LocalDateTime.toJson() = buildJsonObject {
        put("year", year); put("month", monthValue); put("date", dayOfMonth)
        put("hours", hour); put("minutes", minute); put("seconds", second)
    }

    companion object {
        /** The terminal commands a maintenance identity gets tokens for. */
        val maintenanceActions = listOf(
            "STATUS", "UPDATE", "RESET", "SETTINGS", "EV_QUERY", "EV_CLEAR", "SL_QUERY", "SL_CLEAR",
            "BL_CLEAR", "BL_DEPLOY", "AVRINF", "AVR_BEG", "AVR_UPD", "AVR_END", "PROVI", "BOOTLD",
        )

        /**
         * The firmware file the SDK downloads for [version] (major, minor and build bytes, as a terminal's
         * application version): a zip holding dfu_application.zip, a DFU package (manifest.json, the
         * application image and its init packet). The image starts with the three version bytes; the init
         * packet is the image's size (4 bytes, little-endian) and SHA-256, which the bootloader checks.
         */
        fun firmwarePackage(version: Int): ByteArray {
            val image = ByteArray(6000) { if (it < 3) (version shr (16 - 8 * it)).toByte() else it.toByte() }
            val init = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(image.size)
                .put(MessageDigest.getInstance("SHA-256").digest(image)).array()
            val manifest = """{"manifest":{"application":{"bin_file":"application.bin","dat_file":"application.dat"}}}"""
            val dfu = zip("manifest.json" to manifest.toByteArray(), "application.bin" to image, "application.dat" to init)
            return zip("dfu_application.zip" to dfu)
        }

        private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
        }.toByteArray()

        fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        fun verify(key: PublicKey, data: ByteArray, signature: ByteArray): Boolean = runCatching {
            // A JWS ES256 signature is R || S (32 bytes each); the JDK's P1363 form reads it as is.
            Signature.getInstance("SHA256withECDSAinP1363Format").run { initVerify(key); update(data); verify(signature) }
        }.getOrDefault(false)

        fun timestamp(t: LocalDateTime): BlueCore.BlueLocalTimestamp = BlueCore.BlueLocalTimestamp.newBuilder()
            .setYear(t.year).setMonth(t.monthValue).setDate(t.dayOfMonth)
            .setHours(t.hour).setMinutes(t.minute).setSeconds(t.second).build()

        /** Base64 of the length-delimited message, as the SDK parses payloads. */
        fun b64(message: MessageLite): String =
            Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { message.writeDelimitedTo(it) }.toByteArray())
    }
}
