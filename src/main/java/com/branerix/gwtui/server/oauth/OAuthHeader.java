package com.branerix.gwtui.server.oauth;

import com.branerix.gwtui.server.util.OAuthUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OAuth authorisation header
 */
class OAuthHeader
{
    private static final String OAUTH_VERSION = "1.0";
    private static final String HMAC_SHA1 = "HMAC-SHA1";
    private static final String OAUTH_HEADER = "OAuth";

    private final boolean m_valid;
    private String m_signature;
    private String m_key;
    private long m_timestamp;
    private String m_nonce;
    private UsedNonce m_usedNonce;

    /**
     * Parse the OAuth authorisation header
     * @param  headerString header value as string - mostly starts with 'OAuth'
     * @return Authorization header for this OAuth implementation
     */
    public static OAuthHeader getInstance(String headerString)
    {
        return new OAuthHeader(headerString);
    }

    /**
     * After creation of this instance, check if the header
     * could be parsed with a supported version and signature method
     * @return true if and only if version and signature method are supported
     */
    public boolean isValid()
    {
        return m_valid;
    }

    public String getSignature()
    {
        return m_signature;
    }

    public String getKey()
    {
        return m_key;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public UsedNonce getUsedNonce()
    {
        return m_usedNonce;
    }

    public String getParameters() {
        StringBuilder parameters = new StringBuilder();

        // Parameter values need to be percent-encoded so have a '%' char so
        // building a parameter string first and then percent encoding that
        addParameter(parameters, "oauth_consumer_key", m_key);
        addParameter(parameters, "oauth_nonce", m_nonce);
        addParameter(parameters, "oauth_signature_method", HMAC_SHA1);
        addParameter(parameters, "oauth_timestamp", String.valueOf(m_timestamp));
        addParameter(parameters, "oauth_version", OAUTH_VERSION);

        return parameters.toString();
    }

    private void addParameter(StringBuilder parameters, String name, String value)
    {
        if (parameters.length() > 0)
        {
            parameters.append('&');
        }

        parameters.append(name)
                  .append('=')
                  .append(OAuthUtil.percentEncode(value));
    }

    private OAuthHeader(String headerString)
    {
        boolean valid = false;

        if (headerString != null && headerString.startsWith(OAUTH_HEADER))
        {
            try
            {
                String version = "";
                String method = "";

                Pattern pattern = Pattern.compile("[\\s,]*(oauth_[a-z_]+)=\"([^\"]*)\"");
                Matcher matcher = pattern.matcher(headerString.substring(OAUTH_HEADER.length()));

                while (matcher.find())
                {
                    String value = OAuthUtil.decodePercent(matcher.group(2));

                    switch (matcher.group(1))
                    {
                        case "oauth_signature":
                            m_signature = value;
                            break;

                        case "oauth_version":
                            version = value;
                            break;

                        case "oauth_nonce":
                            m_nonce = value;
                            break;

                        case "oauth_signature_method":
                            method = value;
                            break;

                        case "oauth_consumer_key":
                            m_key = value;
                            break;

                        case "oauth_timestamp":
                            m_timestamp = Long.parseLong(value);
                            break;

                        default:
                            // ignore unknown parameters
                    }
                }

                // Used values pairs needed to check against the nonce cache
                m_usedNonce = new UsedNonce(m_timestamp, m_nonce);

                // Only valid if version and hash method are known;
                // consumer key is validated elsewhere
                valid = (version.equals(OAUTH_VERSION) && method.equals(HMAC_SHA1));
            }
            catch (NumberFormatException e) {
                // invalid timestamp: header stays invalid
            }
        }

        m_valid = valid;
    }
}
