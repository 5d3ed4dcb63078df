// Stands in for com.github.skydoves:sandwich's StatusCode enum (HTTP status codes by name).
// Own code, written from the SDK's callers.
package com.skydoves.sandwich

enum class StatusCode(val code: Int) {
    Unknown(-1),
    Continue(100), SwitchingProtocols(101),
    OK(200), Created(201), Accepted(202), NonAuthoritativeInformation(203), NoContent(204), ResetContent(205),
    PartialContent(206),
    MultipleChoices(300), MovedPermanently(301), Found(302), SeeOther(303), NotModified(304), TemporaryRedirect(307),
    PermanentRedirect(308),
    BadRequest(400), Unauthorized(401), PaymentRequired(402), Forbidden(403), NotFound(404), MethodNotAllowed(405),
    NotAcceptable(406), ProxyAuthenticationRequired(407), RequestTimeout(408), Conflict(409), Gone(410),
    LengthRequired(411), PreconditionFailed(412), PayloadTooLarge(413), URITooLong(414), UnsupportedMediaType(415),
    RangeNotSatisfiable(416), ExpectationFailed(417), UnprocessableEntity(422), Locked(423), TooEarly(425),
    UpgradeRequired(426), PreconditionRequired(428), TooManyRequests(429), RequestHeaderFieldsTooLarge(431),
    UnavailableForLegalReasons(451),
    InternalServerError(500), NotImplemented(501), BadGateway(502), ServiceUnavailable(503), GatewayTimeout(504),
    HTTPVersionNotSupported(505), NetworkAuthenticationRequired(511);

    companion object {
        fun of(code: Int): StatusCode = entries.firstOrNull { it.code == code } ?: Unknown
    }
}
