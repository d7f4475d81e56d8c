/*
 * Resolves on-disk paths of media files for domains and users: language pack diffs, user avatars
 * and agent event sounds. Each public method runs a query returning custom_resource rows, collects
 * them as MediaResourceData through the shared row processor, and passes only the first one to
 * NASMediaService.getResourceFilename. A query with no rows yields null without touching storage.
 * Event-sound queries are built on each call, because the joined user column depends on the event
 * type.
 */
package com.syratec.svc.base.media;

import com.syratec.cc.interfaces.AgentEventSoundType;
import com.syratec.core.db.IRowProcessor;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.QueryFactory;
import com.syratec.core.db.QueryParamTemplate;
import com.syratec.core.db.RowData;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.db.data.ReadPreference;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Represents the service for retrieving VCC media assets.
 *
 */
public class VccResourcesService {
    private static final ILogger LOG = Log4jLogger.build(VccResourcesService.class);

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadUserAvatarFilenameQuery")
    private Query loadUserAvatarFilenameQuery;

    @Resource(name = "loadLangPackDiffFilenameQuery")
    private Query loadLangPackDiffFilenameQuery;

    @Resource(name = "nasMediaService")
    private NASMediaService nasMediaService;

    /**
     * The name parameter is "version/localeName", the same shape getResourceRelativeDirectory
     * later splits on '/': version "5.1" and locale "en_US" give "5.1/en_US" and a "5.1" folder.
     */
    public String getDomainLanguagePackDiffFileName(long domainId, int resourceTypeId, String version, String localeName) {
        LOG.info("getDomainLanguagePackDiffFileName(domainId='<>', resourceTypeId='<>', version='<>', localeName='<>')",
                domainId, resourceTypeId, version, localeName);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("domainId", domainId);
        params.put("name", version + "/" + localeName);
        params.put("type", resourceTypeId);

        final Collection<MediaResourceData> resources = new LinkedList<MediaResourceData>();
        sqlDataEntity.select(loadLangPackDiffFilenameQuery, params, createResourceRowProcessor(resources));

        // Null here means either no matching row or no NAS mount holding the file; extra rows
        // beyond the first are ignored.
        return LOG.infoExit("getDomainLanguagePackDiffFileName returns '<>'",
                resources.isEmpty() ? null : nasMediaService.getResourceFilename(resources.iterator().next()));
    }

    public String getUserAvatarLocalFilename(long userId) {
        LOG.info("getUserAvatarLocalFilename(userId='<>')", userId);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        final Collection<MediaResourceData> resources = new LinkedList<MediaResourceData>();

        sqlDataEntity.select(loadUserAvatarFilenameQuery, params, createResourceRowProcessor(resources));

        // Same first-row-or-null rule as the other lookups, so a user with several avatar rows
        // resolves to whichever row the query returns first.
        return LOG.infoExit("getUserAvatarLocalFilename returns '<>'",
                resources.isEmpty() ? null : nasMediaService.getResourceFilename(resources.iterator().next()));
    }

    public String getEventSoundFilename(long userId, AgentEventSoundType eventType) {
        LOG.info("getEventSoundFilename(userId='<>', eventType='<>')", userId, eventType);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        final Collection<MediaResourceData> resources = new LinkedList<MediaResourceData>();

        sqlDataEntity.select(createEventSoundQuery(eventType), params, createResourceRowProcessor(resources));

        return LOG.infoExit("getEventSoundFilename returns '<>'",
                resources.isEmpty() ? null : nasMediaService.getResourceFilename(resources.iterator().next()));
    }

    /**
     * Builds a new Query for every call; an unknown event type or a factory failure becomes an
     * F9RuntimeException with code 5003.
     */
    private Query createEventSoundQuery(AgentEventSoundType eventType) {
        LOG.trace("createEventSoundQuery(eventType='<>')", eventType);

        final List<QueryParamTemplate> paramTemplateList = new ArrayList<>();
        paramTemplateList.add(new QueryParamTemplate("userId", Types.BIGINT));

        // The column spliced into the SQL text is always one of the three fixed names chosen
        // below, never the event type's own text.
        String fieldName;
        switch (eventType) {
            case INCOMING_CALL:
                fieldName = "incoming_call_audio_file";
                break;
            case INCOMING_VM:
                fieldName = "incoming_vm_audio_file";
                break;
            case REMINDER:
                fieldName = "reminder_audio_file";
                break;
            default:
                throw new F9RuntimeException(5003L, "Unknown agent sound event type " + eventType);
        }

        // The aliases domain_id, filename and type match the columns read by
        // createResourceRowProcessor; :[userId] is filled from the BIGINT userId template.
        String sql = new StringBuffer()
                .append("select res.domain_fk as domain_id, res.filename as filename, res.type as type\n")
                .append("from user_cust as uc\n")
                .append("join custom_resource as res on (res.id = uc.").append(fieldName).append(")\n")
                .append("where uc.id = :[userId]")
                .toString();
        LOG.trace(sql);

        // Targets the customer database and reads from the primary; the name is the same for all
        // three event types.
        QueryFactory queryFactory = new QueryFactory();
        queryFactory.setEntityType(EntityType.CUSTOMER_DB);
        queryFactory.setName("getUserEventSoundQuery");
        queryFactory.setSql(sql);
        queryFactory.setReadPreference(ReadPreference.PRIMARY);
        queryFactory.setParamTemplates(paramTemplateList);

        try {
            return LOG.traceExit("createEventSoundQuery returns '<>'", queryFactory.getObject());
        } catch (Exception ex) {
            throw new F9RuntimeException(5003L, ex);
        }
    }

    /**
     * Returns a processor that appends one MediaResourceData per row to the caller's collection,
     * so rows accumulate in delivery order and the caller owns the result.
     */
    private static IRowProcessor createResourceRowProcessor(final Collection<MediaResourceData> accumulator) {
        LOG.trace("createResourceRowProcessor(accumulator='<>')", accumulator);

        return LOG.traceExit("createResourceRowProcessor returns '<>'", new IRowProcessor() {
            @Override
            public void process(RowData data) {
                MediaResourceData resource = new MediaResourceData();
                resource.setDomainId(data.getLong("domain_id"));
                resource.setName(data.getString("name"));
                resource.setFilename(data.getString("filename"));
                resource.setType(data.getInt("type"));
                accumulator.add(resource);
            }
        });
    }
}
