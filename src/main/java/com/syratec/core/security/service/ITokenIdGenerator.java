/*
 * Contract for producing a token id string from a user name.
 */
package com.syratec.core.security.service;

public interface ITokenIdGenerator {
    String generateTokenId(String userName);
}
