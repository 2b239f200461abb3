package com.branerix.gwtui.server.oauth;

import com.branerix.gwtui.server.provisioning.ApiStatus;
import com.branerix.gwtui.server.util.OAuthUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * OAuth 1.0 authentication mechanism for dedicated webservices.
 * <p>
 * These header values are checked:
 * <ol>
 * <li>{@code oauth_version} - must be 1.0
 * <li>{@code oauth_signature_method} - must be HMAC-SHA1
 * <li>{@code oauth_consumer_key} - must match the configured key
 * <li>{@code oauth_timestamp} - reject when too large or small
 * <li>{@code oauth_nonce} - a timestamp/nonce pair may only be used once
 * </ol>
 * <p>
 * This is how a signature base string looks like:
 *
 * <pre>
 *   {@code
 *   GET&http%3A%2F%2Fexample.com%2Fapi%2Fv1%2FgwtuiApi.jsp&oauth_consumer_key
 *   %3Dmy_key%26oauth_nonce%3DTtvQ%252BgNyqNI0ZAyoY1fsLm3yv4BQThYWKuMqpXiwvr4%253D
 *   %26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1386329534
 *   %26oauth_version%3D1.0
 *   }
 * </pre>
 *
 * <ol>
 * <li>request method (uppercase)</li>
 * <li>base URI (lowercase, no port number for HTTP(S)
 * 80/443)</li>
 * <li>(sorted) request parameters</li>
 * </ol>
 * <p>
 * The base string is 'HMAC-SHA1' encoded using a signature key: the consumer
 * shared secret followed by an ampersand (an empty token shared secret is
 * always used).
 * <p>
 * Calculating the signature using {@link javax.crypto.Mac Mac}:
 *
 * <pre>
 * {
 *     &#64;code
 * Mac secretKey = Mac.getInstance(&quot;HmacSHA1&quot;);
 * ...
 * String dataString = methodUC + AMP + percentEnc(baseUri) + AMP + percentEnc(paramString);
 * secretKey.init(new SecretKeySpec((percentEnc(consumerSecret) + AMP).getBytes(&quot;UTF-8&quot;), &quot;HmacSHA1&quot;));
 * String compare = DatatypeConverter.printBase64Binary(secretKey.doFinal(dataString.getBytes(&quot;UTF-8&quot;)));
 * }
 * </pre>
 */
public class Authenticator
{
    private static final Logger LOG = ESAPI.getLogger(Authenticator.class);
    private static final int MAX_CLOCK_SKEW = 900; // in seconds

    private final UsedNonceCache m_nonceCache;
    private String m_key;
    private String m_secret;
    private Clock m_clock;

    /**
     * Create a new instance
     * @param key - consumer key that the client needs to send along
     * @param secret - the shared secret to be used for signing requests
     * @return The Authenticator instance; pass-through instance if key parameter is blank
     */
    public static Authenticator getInstance(String key, String secret)
    {
        Authenticator authenticator;
        if (key.isEmpty())
        {
            authenticator =
                    new Authenticator() {
                        @Override
                        public ApiStatus verify(String method, String baseUri, String headerValue)
                        {
                            return new ApiStatus();
                        }
                    };
        }
        else
        {
            authenticator = new Authenticator(key, secret);
        }

        return authenticator;
    }

    /**
     * Verify request - mandatory parameters are request method,
     * base URI and header
     * @param method HTTP request method
     * @param baseUri base URI part of the request
     * @param headerValue value of the 'Authorization' (actually OAuth) header
     * @return ApiStatus to be relayed to the caller
     */
    public ApiStatus verify(String method, String baseUri, String headerValue)
    {
        ApiStatus apiStatus = new ApiStatus().badRequest("Missing or unsupported parameters");

        // Return something meaningful if the header is empty or invalid
        OAuthHeader header = OAuthHeader.getInstance(headerValue);
        if (header.isValid())
        {
            StringBuilder signatureBase = new StringBuilder();
            try
            {
                // Build signature base string: method & base URI & parameters
                signatureBase.append(method.toUpperCase(Locale.getDefault()))
                             .append('&');
                signatureBase.append(OAuthUtil.percentEncode(baseUri))
                             .append('&');
                signatureBase.append(OAuthUtil.percentEncode(header.getParameters()));

                LOG.debug(Logger.EVENT_UNSPECIFIED, "Signature base string: " + signatureBase.toString());

                String signature = Signature.calculateRFC2104HMAC(signatureBase.toString(), getSigningKey());
                if (!signature.equals(header.getSignature()))
                {
                    LOG.debug(Logger.EVENT_FAILURE, "Signature '" + header.getSignature() +
                                                    "' does not match calculated '" + signature + "'");
                    apiStatus.unauthorized("Invalid signature");
                }
                else if (!header.getKey().equals(m_key))
                {
                    LOG.debug(Logger.EVENT_FAILURE, "Client credential '" + header.getKey() +
                                                    "' does not match configured '" + m_key + "'");
                    apiStatus.unauthorized("Invalid client credentials");
                }
                else if (!isValidTimestamp(header.getTimestamp()))
                {
                    LOG.debug(Logger.EVENT_FAILURE, "Timestamp is not valid: " + new Date(header.getTimestamp() * 1000L));
                    apiStatus.unauthorized("Invalid timestamp");
                }
                else if (!m_nonceCache.update(header.getUsedNonce()))
                {
                    LOG.debug(Logger.EVENT_FAILURE, "Nonce '" + header.getUsedNonce() + "' is not valid");
                    apiStatus.unauthorized("Invalid or used nonce");
                }
                else
                {
                    LOG.debug(Logger.EVENT_SUCCESS, "OAuth signature OK");
                    apiStatus.ok();
                }
            }
            catch (GeneralSecurityException | UnsupportedEncodingException e)
            {
                LOG.error(Logger.EVENT_FAILURE, "Exception when calculating OAuth signature:", e);
                apiStatus.badRequest(e.getMessage());
            }
        }
        else
        {
            LOG.info(Logger.EVENT_FAILURE, "Authorization header is not valid: " + headerValue);
        }

        return apiStatus;
    }

    private boolean isValidTimestamp(long timestamp)
    {
        return (Math.abs(m_clock.getTime() - timestamp) < MAX_CLOCK_SKEW);
    }

    private String getSigningKey()
    {
        return OAuthUtil.percentEncode(m_secret) + "&";
    }

    private static class Signature
    {
        private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

        public static String calculateRFC2104HMAC(String data, String key)
                throws GeneralSecurityException, UnsupportedEncodingException
        {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            String result = DatatypeConverter.printBase64Binary(rawHmac);

            return result;
        }
    }

    private Authenticator(String key, String secret)
    {
        m_nonceCache = new UsedNonceCache(MAX_CLOCK_SKEW); // only cache the maximum validity period
        m_key = key;
        m_secret = secret;
        m_clock = new Clock() {
            @Override
            public long getTime()
            {
                return System.currentTimeMillis() / 1000; // UTC - convert to seconds
            }
        };
    }

    private Authenticator()
    {
        this("", "");
    }

    void setClock(Clock clock)
    {
        m_clock = clock;
    }
}
