/*
 * Finds the network storage volumes (NAS) configured for an organization and resolves a media
 * resource to an absolute path on the first volume that holds its file. The three public lookup
 * methods differ only in which injected query they hand to getNASForOrg, which binds the org id
 * and turns each returned row into a NasData. getResourceFilename builds a relative directory from
 * the resource's domain and type, then checks each mount point of the resource NAS list in the
 * order the rows came back.
 */
package com.syratec.svc.base.media;

import com.syratec.cc.interfaces.CustomResourceValue;
import com.syratec.core.db.IRowProcessor;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.RowData;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Represents the service for retrieving NAS media assets.
 *
 */
public class NASMediaService {
    private static final ILogger LOG = Log4jLogger.build(NASMediaService.class);

    @Resource(name = "sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    @Resource(name = "loadOrgPromptNasQuery")
    private Query loadOrgPromptNasQuery;

    @Resource(name = "loadOrgResourceNasQuery")
    private Query loadOrgResourceNasQuery;

    @Resource(name = "loadOrgRecordingsNasQuery")
    private Query loadOrgRecordingsNasQuery;

    /**
     * Relative root under every mount point, joined with the platform separator, e.g.
     * "user/resources" on Unix.
     */
    private static final String BASE_FILE_DIRECTORY = "user" + File.separator + "resources";

    public Collection<NasData> getResourceNASForOrg(long orgId) {
        return getNASForOrg(loadOrgResourceNasQuery, orgId);
    }

    public Collection<NasData> getPromptNASForOrg(long orgId) {
        return getNASForOrg(loadOrgPromptNasQuery, orgId);
    }

    public Collection<NasData> getRecordingsNASForOrg(long orgId) {
        return getNASForOrg(loadOrgRecordingsNasQuery, orgId);
    }

    /**
     * Binds orgId as the "orgId" parameter and maps each row by column name, so the injected query
     * must return nas_id, mount_point, datacenter_fk and nas_name; no rows gives an empty
     * collection.
     */
    private Collection<NasData> getNASForOrg(final Query query, long orgId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("orgId", orgId);
        final Collection<NasData> nasDatas = new LinkedList<>();

        sqlDataEntity.select(query, params, new IRowProcessor() {
            @Override
            public void process(RowData data) {
                NasData nas = new NasData();
                nas.setId(data.getLong("nas_id"));
                nas.setMountPoint(data.getString("mount_point"));
                nas.setDatacenterId(data.getLong("datacenter_fk"));
                nas.setName(data.getString("nas_name"));
                nasDatas.add(nas);
            }
        });
        return nasDatas;
    }

    /**
     * The resource's domain id is used as the org id for the NAS lookup; the first mount where the
     * file exists wins, and null is returned when no mount has it or the list is empty.
     */
    public String getResourceFilename(MediaResourceData resource) {
        LOG.info("getResourceFilename(resource='<>')", resource);
        String relativePath = getResourceRelativeDirectory(resource);
        for (NasData nas : getResourceNASForOrg(resource.getDomainId())) {
            // Example: mount "/mnt/nas1", relative "user/resources/D42/<type name>", filename
            // "a.wav" gives "/mnt/nas1/user/resources/D42/<type name>/a.wav".
            Path fullPath = FileSystems.getDefault().getPath(nas.getMountPoint(), relativePath, resource.getFilename());
            if (Files.exists(fullPath)) return LOG.infoExit("getResourceFilename returns '<>'", fullPath.toString());
        }
        return LOG.infoExit("getResourceFilename returns '<>'", (String) null);
    }

    private static String getResourceRelativeDirectory(MediaResourceData resource) {
        LOG.debug("getResourceRelativeDirectory(resource='<>')", resource);
        CustomResourceValue.Type type = CustomResourceValue.Type.intToType(resource.getType());

        // Produces BASE_FILE_DIRECTORY/D<domainId>/<type name>, with the type name taken from the
        // int type code.
        StringBuilder builder = new StringBuilder(BASE_FILE_DIRECTORY)
                .append(File.separatorChar).append('D').append(resource.getDomainId()).append(File.separatorChar).append(type.getName());

        // Language pack diff types add a version folder taken from the resource name before its
        // first '/', e.g. "5.1/en_US" adds "5.1"; a name without '/' is used whole.
        if (type == CustomResourceValue.Type.ADP_LANG_PACK_DIFF || type == CustomResourceValue.Type.SF_LANG_PACK_DIFF) {
            String name = resource.getName();
            String version = name.split("/")[0];
            builder.append(File.separatorChar).append(version);
        }
        return LOG.debugExit("getResourceRelativeDirectory returns '<>'", builder.toString());
    }
}
