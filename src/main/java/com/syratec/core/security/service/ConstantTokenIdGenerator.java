package com.syratec.core.security.service;

/**
 * Token Id generator that uses the user name as the token id
 */
public class ConstantTokenIdGenerator implements ITokenIdGenerator
{
    @Override
    public String generateTokenId( String userName )
    {
        // The same user always gets the same id, and a null user name gives a null id.
        return userName;
    }
}
