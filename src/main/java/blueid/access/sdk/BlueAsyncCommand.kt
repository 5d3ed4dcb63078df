package blueid.access.sdk

interface BlueAsyncCommand {

    /**
     *  Attempts to async run a command to return data,
     *  with the provided configuration and completion closure for handling the response.
     *  By default this forwards to the four-argument [run] when all three arguments are given
     *  and throws [IllegalAccessException] otherwise.
     */
    suspend fun run(
        requestData: Any? = null,
        accessConfig: Any? = null,
        completion: Any? = null
    ): Any?{
        // Forwards only when all three arguments are present, passing a null token; any missing
        // argument throws instead.
        return if(requestData != null && accessConfig != null && completion != null) run(requestData, accessConfig, completion, null) else throw IllegalAccessException(
            "Not implemented provide the correct parameters")
    }
    @Throws(IllegalAccessException::class)
    suspend fun run(requestData: Any? = null,
        accessConfig: Any? = null,
        completion: Any? = null, token : Any? = null): Any?{
        // Both overloads throw by default, so an implementation must override at least one of them
        // to be usable.
        throw IllegalAccessException("Not implemented provide the correct parameters")
    }
}
