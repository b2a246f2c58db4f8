/*
 * Checks Migration by writing Realm files by hand with DynamicRealm at an old schema version, then
 * reopening them through a default configuration at version 20 that carries Migration, and finally
 * inspecting the schema. oldFile builds the version-0 classes. The second test builds a smaller
 * version-17 file to show that only the steps after 17 run. Calling Realm.getDefaultInstance is
 * what runs the migration; each test closes that instance straight away.
 */
package gov.weltevel.startsimple.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** Writes a file with the classes that existed before version 0, as an old install has them. */
    private RealmConfiguration oldFile() {
        // No migration is given here, so the file is simply created at version 0, and the later
        // open at 20 sees an upgrade from 0.
        RealmConfiguration old = new RealmConfiguration.Builder().name("old.realm").schemaVersion(0).build();
        DynamicRealm realm = DynamicRealm.getInstance(old);
        RealmSchema schema = realm.getSchema();
        // Only ids and a few fields are created, so any other field asserted later must come from
        // Migration.
        schema.create("User").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Goal").addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("name", String.class);
        schema.create("Tip").addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("text", String.class);
        schema.create("Selection").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Completion").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Earning").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Reminder").addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("triggeredAt", Date.class);
        // The instance is closed so the next open, under a configuration with another version,
        // works on the file as written.
        realm.close();
        // The configuration is returned so the test can reopen the file dynamically, with no
        // schema check, after migration.
        return old;
    }

    @Test
    public void anOldFileIsBroughtToVersionTwentyOnOpen() {
        RealmConfiguration old = oldFile();
        // allowWritesOnUiThread lets the migration write on the test's thread, which Robolectric
        // runs as the main thread.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("old.realm")
                .schemaVersion(20)
                .migration(new Migration())
                .allowWritesOnUiThread(true)
                .build());

        // Getting the instance runs Migration from 0 to 20; only the file's resulting schema
        // matters, so it is closed at once.
        Realm.getDefaultInstance().close();

        // The dynamic reopen reads the version stored in the file, which is now 20, not the 0 in
        // this configuration.
        DynamicRealm migrated = DynamicRealm.getInstance(old);
        RealmSchema schema = migrated.getSchema();
        assertEquals(20, migrated.getVersion());
        assertTrue(schema.get("Reminder").hasField("archivedAt"));
        assertTrue(schema.get("Reminder").hasField("challengeReminder"));
        assertTrue(schema.get("Challenge").hasField("badgeId"));
        // After migration Challenge carries badgeId and no badgeType.
        assertFalse(schema.get("Challenge").hasField("badgeType"));
        assertTrue(schema.get("Challenge").hasField("minimumAppVersion"));
        assertTrue(schema.get("ChallengeProgress").hasField("earningIds"));
        assertTrue(schema.get("Goal").hasField("deletedAt"));
        assertTrue(schema.get("Favorite").hasField("tip"));
        assertTrue(schema.get("Tip").hasField("imageUrl"));
        assertTrue(schema.get("User").hasField("quizScore"));
        assertTrue(schema.get("Earning").hasField("earnedOn"));
        assertTrue(schema.get("BadgeGroup").hasField("badges"));
        assertTrue(schema.get("Badge").hasField("earned"));
        assertTrue(schema.get("Setting").hasField("value"));
    }

    @Test
    public void aFileAtVersionSeventeenRunsOnlyTheLastSteps() {
        // This dynamic instance stays open, so schema is a live view that also shows the changes
        // made by the migration run later.
        RealmSchema schema = DynamicRealm.getInstance(new RealmConfiguration.Builder().name("v17.realm").schemaVersion(17).build())
                .getSchema();
        schema.create("User").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Earning").addField("id", String.class, FieldAttribute.PRIMARY_KEY);
        schema.create("Badge").addField("id", String.class, FieldAttribute.PRIMARY_KEY);

        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("v17.realm").schemaVersion(20).migration(new Migration()).build());
        // Opening at 20 runs only the migration steps from 17 on.
        Realm.getDefaultInstance().close();

        assertTrue(schema.get("Earning").hasField("earnedOn"));
        assertTrue(schema.get("User").hasField("createdAt"));
        assertTrue(schema.get("Badge").hasField("earned"));
        // steps before 17 did not run
        assertFalse(schema.get("User").hasField("quizCode"));
        // Challenge was never created in this file and no step from 17 on creates it, so get
        // returns null.
        assertEquals(null, schema.get("Challenge"));
    }
}
