package com.cydenex.datastore.rest.security;

import org.restlet.data.Reference;
import org.restlet.resource.ClientResource;

/**
 * Client of a revocation endpoint; subclasses know what to revoke and how.
 */
public abstract class RevokeClientResource extends ClientResource {

	public RevokeClientResource(Reference reference) {
		super(reference);
	}

	/**
	 * Each subclass decides what it revokes and which request it sends.
	 */
	public abstract void revoke();
}
