package com.cydenex.datastore.rest.oauth;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.ChallengeMessage;
import org.restlet.data.Parameter;
import org.restlet.engine.header.ChallengeWriter;
import org.restlet.engine.header.HeaderReader;

/**
 * Class used for MAC challenge responses
 */
public final class MacChallengeResponse extends ChallengeMessage {
	
	/**
	 * Fields filled from the parameters of a raw MAC challenge header.
	 */
	private String kid;
	private long timestamp;
	private long sequenceNumber;
	private String accessToken;
	private String mac;
	private String channelBinding;
	private List<String> headers;
	// light weight temporary properties
	private volatile String identifier;
	private volatile String clientNonce;
	
	/**
     * Constructor.
     */
    public MacChallengeResponse() {
    	this(null);
    }
	
	/**
	 * Constructor.
	 * @param request
	 *            The parent challenge request.
	 */
	public MacChallengeResponse(ChallengeMessage request) {
        // The realm is copied from the request when one is given; a null request leaves it null.
        super(OAuthChallengeScheme.HTTP_OAUTH_MAC, (request == null) ? null : request.getRealm());
        parseResponse(request);
    }
    
    private void parseResponse(ChallengeMessage request) {
    	// Nothing is parsed when there is no raw value, so the fields keep their defaults.
    	if (request != null && request.getRawValue() != null) {
	    	HeaderReader<Object> hr = new HeaderReader<Object>(request.getRawValue());
			try {
				Parameter param = hr.readParameter();
				while (param != null) {
					// A bad value, such as a non-numeric ts, is logged and skipped so later
					// parameters are still read.
					try {
						if ("kid".equals(param.getName())) {
	    					setKeyId(param.getValue());
	    				}
						else if ("mac".equals(param.getName())) {
							setMac(param.getValue());
						}
	    				else if ("ts".equals(param.getName())) {
	    					setTimestamp(Long.parseLong(param.getValue()));
	    				}
	    				else if ("seq-nr".equals(param.getName())) {
	    					setSequenceNumber(Long.parseLong(param.getValue()));
	    				}
	    				else if ("cb".equals(param.getName())) {
	    					setChannelBinding(param.getValue());
	    				}
	    				else if ("h".equals(param.getName())) {
	    					setHeaders(param.getValue());
	    				}
	    				else if ("nonce".equals(param.getName())) {
	    					setClientNonce(param.getValue());
	    				}
	    				else if ("id".equals(param.getName())) {
	    					setIdentifier(param.getValue());
	    				}
	    				else if ("access_token".equals(param.getName())) {
	    					setAccessToken(param.getValue());
	    				}
					}
					catch (Exception ex) {
						// Unknown parameter names are ignored without error.
						Log.e(getClass().getSimpleName(), "Error reading challenge request header values", ex);
					}
					// Skip the value separator, if it exists.
                	param = hr.skipValueSeparator() ? hr.readParameter() : null;
				}
			}
			catch (Exception ex) {
				Log.e(getClass().getSimpleName(), "Unable to parse the challenge request header parameter", ex);
			}
		}
    }
    
    @Override
    public void setRawValue(String rawValue) {
    	super.setRawValue(rawValue);
    	// Parses its own new raw value, so fields that the new value does not name keep their
    	// earlier values.
    	parseResponse(this);
    }
    
    // used to generate an Authenticator for the MAC header
	public String getAuthenticator() {
		// Writes kid, ts, optional seq-nr and access_token, mac, optional cb and h, in that order.
		ChallengeWriter writer = new ChallengeWriter();
		// Append key identifier parameter.
		writer.appendQuotedChallengeParameter(Parameter.create("kid", getKeyId()));
		// Append timestamp parameter.
		writer.appendChallengeParameter(Parameter.create("ts", Long.valueOf(getTimestamp()).toString()));
		// Append sequence number parameter.
		if (getSequenceNumber() > 0) {
			// A sequence number of zero or less is left out of the header.
			writer.appendChallengeParameter(Parameter.create("seq-nr", Long.valueOf(getSequenceNumber()).toString()));
		}
		// Append access token parameter.
		if (getAccessToken() != null) {
			writer.appendQuotedChallengeParameter(Parameter.create("access_token", getAccessToken()));
		}
		// Append mac parameter.
		writer.appendQuotedChallengeParameter(Parameter.create("mac", getMac()));
		// Append channel binding data
		if (getChannelBinding() != null) {
			writer.appendQuotedChallengeParameter(Parameter.create("cb", getChannelBinding()));
		}
		// Append headers parameter.
		if (getHeaders() != null && !getHeaders().isEmpty()) {
			// the header names are separated by colons.
			writer.appendQuotedChallengeParameter(Parameter.create("h", StringUtils.join(getHeaders(), ':')));
		}
		// The string is read before the writer is closed.
		String result = writer.toString();
		try {
			writer.close();
		}
		catch (IOException ignore) { }
		return result;
	}
	
	/**
	 * Returns the identifier.
	 * @return The identifier.
	 */
	public String getIdentifier() {
		return this.identifier;
	}
	
	/**
	 * Sets the identifier.
	 * 
	 * @param identifier
	 *            The identifier.
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	/**
	 * Returns the client-side nonce.
	 * 
	 * @return The client-side nonce.
	 */
	public String getClientNonce() {
		return this.clientNonce;
	}
	
	/**
	 * Sets the client-side nonce.
	 * 
	 * @param nonce
	 *            The client-side nonce.
	 */
	public void setClientNonce(String nonce) {
		this.clientNonce = nonce;
	}
	
	/**
	 * Returns the key id.
	 * @return The key id.
	 */
	public String getKeyId() {
		return this.kid;
	}
	
	public void setKeyId(String keyId) {
		this.kid = keyId;
	}
	
	/**
	 * Returns the sequence number.
	 * 
	 * @return The sequence number.
	 */
	public long getSequenceNumber() {
		return this.sequenceNumber;
	}
	
	/**
	 * Sets the sequence number.
	 * 
	 * @param sequenceNumber
	 *            The sequence number.
	 */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Returns the timestamp.
	 * @return The timestamp.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the access token.
	 * @return The access token.
	 */
	public String getAccessToken() {
		return this.accessToken;
	}
	
	/**
	 * Sets the access token.
	 * @param accessToken The access token.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Returns the HMAC.
	 * @return The HMAC.
	 */
	public String getMac() {
		return this.mac;
	}
	
	/**
	 * Sets the HMAC.
	 * @param mac The HMAC.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	/**
	 * Returns the channel binding.
	 * 
	 * @return The channel binding.
	 */
	public String getChannelBinding() {
		return this.channelBinding;
	}
	
	/**
	 * Sets the channel binding.
	 * 
	 * @param channelBinding
	 *            The channel binding.
	 */
	public void setChannelBinding(String channelBinding) {
		this.channelBinding = channelBinding;
	}
	
	/**
	 * Returns the list of header fields which are included in the mac normalized request string.
	 * 
	 * @return The list of header fields.
	 */
	public List<String> getHeaders() {
		return this.headers;
	}
	
	/**
	 * Sets the list of header fields which are included in the mac normalized request string.
	 * 
	 * @param header
	 *            The header fields.
	 */
	public void setHeaders(String header) {
		// "host:date" becomes ["host", "date"]; a null input clears the list.
		String[] headerFields = header == null ? null : StringUtils.split(header, ':');
        // The list is fixed-size because it wraps an array.
        this.headers = headerFields == null ? null : Arrays.asList(headerFields);
	}
	
	@Override
    public int hashCode() {
        int result = 0;
        if (getKeyId() != null) {
        	// Only non-null fields and a non-zero sequence number are mixed in, starting from 31,
        	// which matches equals treating nulls as equal.
        	result = (result == 0 ? 31 : result * 31) + getKeyId().hashCode();
        }
        if (getAccessToken() != null) {
        	result = (result == 0 ? 31 : result * 31) + getAccessToken().hashCode();
        }
        if (getMac() != null) {
        	result = (result == 0 ? 31 : result * 31) + getMac().hashCode();
        }
        if (getSequenceNumber() != 0) {
        	// The long sum is cast to int, so high bits of large sequence numbers are dropped.
        	result = (int)((result == 0 ? 31 : result * 31) + getSequenceNumber());
        }
        if (getChannelBinding() != null) {
        	result = (result == 0 ? 31 : result * 31) + getChannelBinding().hashCode();
        }
        if (getHeaders() != null) {
        	result = (result == 0 ? 31 : result * 31) + getHeaders().hashCode();
        }
        // When every field is empty the superclass hash is used.
        if (result == 0) {
        	result = super.hashCode();
        }
        return result;
    }
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		// Requires the exact same class, then compares the raw value and every field; two nulls
		// count as equal.
		if (other != null && other.getClass() == this.getClass()) {
			MacChallengeResponse that = (MacChallengeResponse)other;
			result = (this.getRawValue() != null) ? this.getRawValue().equals(that.getRawValue()) : that.getRawValue() == null ? true : false;
			if (result) {
				result = (this.getKeyId() != null) ? this.getKeyId().equals(that.getKeyId()) : that.getKeyId() == null ? true : false;
			}
			if (result) {
				result = (this.getAccessToken() != null) ? this.getAccessToken().equals(that.getAccessToken()) : that.getAccessToken() == null ? true : false;
			}
			if (result) {
				result = (this.getMac() != null) ? this.getMac().equals(that.getMac()) : that.getMac() == null ? true : false;
			}
			if (result) {
				result = this.getSequenceNumber() == that.getSequenceNumber() ? true : false;
			}
			if (result) {
				result = (this.getChannelBinding() != null) ? this.getChannelBinding().equals(that.getChannelBinding()) : that.getChannelBinding() == null ? true : false;
			}
			if (result) {
				result = (this.getHeaders() != null) ? this.getHeaders().equals(that.getHeaders()) : that.getHeaders() == null ? true : false;
			}
		}
		return result;
	}
}
