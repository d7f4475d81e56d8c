/*
 * Picks, per call, which of two token id generators serves an anonymous request by reading a
 * string value from the feature manager, then hands the user name to the chosen generator and
 * returns its result. The feature manager is injected after construction, so it must be set before
 * the first generateTokenId call.
 */
package com.syratec.core.security.service;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Resource;

/**
 * Token Id generator utilized for anonymous requests. It generates either a legacy UUID or, when the feature
 * toggle selects it, a ULID.
 */
public class AnonymousTokenIdGenerator implements ITokenIdGenerator
{
    /**
     * Used only to decide whether to log a warning; choosing the generator checks for "ulid"
     * alone.
     */
    private static final Collection<String> KNOWN_GENERATOR_TYPES = ImmutableSet.of("legacy", "ulid");

    private static final ILogger LOG = Log4jLogger.build( AnonymousTokenIdGenerator.class );

    @Resource
    private IFeatureManager featureManager;

    private final ITokenIdGenerator legacyGenerator;
    private final ITokenIdGenerator ulidGenerator;

    @VisibleForTesting
    AnonymousTokenIdGenerator( ITokenIdGenerator legacyGenerator, ITokenIdGenerator ulidGenerator )
    {
        this.legacyGenerator = legacyGenerator;
        this.ulidGenerator = ulidGenerator;
    }

    @VisibleForTesting
    void setFeatureManager( IFeatureManager featureManager )
    {
        this.featureManager = featureManager;
    }

    /**
     * Default wiring: the UUID-based generator serves as legacy and the ULID-based generator as
     * the alternative.
     */
    public AnonymousTokenIdGenerator()
    {
        this( new UUIDTokenIdGenerator(), new UlidTokenIdGenerator() );
    }


    @Override
    public String generateTokenId( String userName )
    {
        // A null answer becomes the empty string before lowercasing, so "ULID" selects the ULID
        // generator while null or "" falls silently to legacy.
        String generatorType = MoreObjects.firstNonNull( featureManager.isEnabled( "freedom.anonymous-token-id-generator-type.temp",
                                                                                   Collections.emptyMap(),
                                                                                   "legacy" ),
                                                         "" ).toLowerCase();
        // Example: "uuid" is not in the known set, so a warning is logged and the legacy generator
        // is still used.
        if( !generatorType.isEmpty() && !KNOWN_GENERATOR_TYPES.contains( generatorType ) )
        {
            LOG.warn( "Unknown generator type used, defaulting to legacy: {}", generatorType );
        }
        ITokenIdGenerator generator = legacyGenerator;
        if( "ulid".equals( generatorType ) )
        {
            generator = ulidGenerator;
        }
        return generator.generateTokenId( userName );
    }
}
