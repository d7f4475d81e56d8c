/*
 * Creates two temporary directories as NAS mounts and registers both in the database as RESOURCE
 * mounts of domain 9100, with a custom resource row for language pack 5.1/en-US. It then loads
 * base-context.xml and gets the VccResourcesService bean. The first test writes the diff file
 * under the second mount only and asks the service for its path. The second test builds a
 * conversion job and reads back the command file it writes.
 */
package com.syratec.svc.base.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.app.ExecutionContext;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.base.media.convert.Command;
import com.syratec.svc.base.media.convert.ConverterJob;
import com.syratec.svc.base.media.convert.MediaType;
import com.syratec.test.TestDatabase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A language pack diff of an org is looked up in MariaDB and found as a file on the first
 * of the org's resource NAS mounts that holds it.
 */
public class MediaResourcesTest {

    private static XmlWebApplicationContext context;
    private static VccResourcesService resources;
    private static Path emptyMount;
    private static Path mount;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.loadSchema();
        emptyMount = Files.createTempDirectory("nas1");
        mount = Files.createTempDirectory("nas2");
        // Deleting first lets reruns insert the rows with this run's fresh temp paths.
        TestDatabase.execute("DELETE FROM nas WHERE id IN (?, ?)", 9101, 9102);
        TestDatabase.execute("DELETE FROM domain_nas WHERE domain_fk = ?", 9100);
        TestDatabase.execute("DELETE FROM custom_resource WHERE domain_fk = ?", 9100);
        TestDatabase.execute("INSERT INTO nas (id, name, mount_point, datacenter_fk) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                9101, "nas1", emptyMount.toString(), 1, 9102, "nas2", mount.toString(), 1);
        TestDatabase.execute("INSERT INTO domain_nas (domain_fk, nas_fk, purpose) VALUES (?, ?, ?), (?, ?, ?)",
                9100, 9101, "RESOURCE", 9100, 9102, "RESOURCE");
        // Row 9103's name "5.1/en-US" and filename diff-en.json are what the lookup for version
        // 5.1 and locale en-US finds.
        TestDatabase.execute("INSERT INTO custom_resource (id, domain_fk, name, filename, type) VALUES (?, ?, ?, ?, ?)",
                9103, 9100, "5.1/en-US", "diff-en.json", 1);
        // Loaded only after the rows exist.
        context = FrameworkTestContext.load("classpath:spring/base-context.xml");
        resources = (VccResourcesService) context.getBean("vccResourcesService");
    }

    @AfterClass
    public static void stop() {
        // The test puts catalog names into ExecutionContext, so they are cleared before the
        // context closes.
        ExecutionContext.clearContext();
        context.close();
    }

    @Test
    public void languagePackDiffIsFoundOnTheMountThatHoldsIt() throws Exception {
        // the request's customer catalog, as a call within an org's session names it
        ExecutionContext.put("customerDB-dataSourceName", "customerDB");
        ExecutionContext.put("customerDB-databaseName", "appsvcs");
        // The expected layout is user/resources/D plus the domain id 9100, then
        // adp_lang_pack_diff, the version 5.1 and the file name from the row.
        Path file = mount.resolve("user/resources/D9100/adp_lang_pack_diff/5.1/diff-en.json");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1});

        // nas1 is linked too but empty, so the answer is the full path on nas2.
        assertEquals(file.toString(), resources.getDomainLanguagePackDiffFileName(9100L, 1, "5.1", "en-US"));
        // No row and no file exist for 5.2, so the answer is null.
        assertNull(resources.getDomainLanguagePackDiffFileName(9100L, 1, "5.2", "en-US"));
    }

    @Test
    public void aConversionJobIsBuiltAndWritesItsCommandFile() throws Exception {
        Command command = new Command(mount.resolve("in.wav").toString(), MediaType.MP3);
        // the command folder is made on the first failed write
        new ConverterJob("job-1", command, mount.resolve("commands").toString(), mount.toString()).writeCommandFile();
        // The expected content is the source path, the lower-case type and the command id,
        // separated by semicolons and ended by a newline, in job-1.command.
        assertEquals(command.getSourceFile() + ";mp3;" + command.getCommandId() + "\n",
                new String(Files.readAllBytes(mount.resolve("commands/job-1.command"))));
    }
}
