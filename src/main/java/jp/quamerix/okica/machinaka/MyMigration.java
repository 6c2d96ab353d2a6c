/*
 * Upgrades the Realm schema step by step: each block adds the model class for one version and
 * advances oldVersion, so a file at version 0 runs every later block in the same call.
 */
package jp.quamerix.okica.machinaka;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MyMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        if (oldVersion == 0) {
            schema.create("LogData")
                    .addField("log", String.class)
                    .addField("date", Date.class)
                    .addField("isScan", boolean.class);
            oldVersion++;
        }
        if (oldVersion == 1) {
            schema.create("Shop")
                    .addField("name", String.class)
                    .addField("service", String.class);
            oldVersion++;
        }
        if (oldVersion == 2) {
            schema.create("RetryData")
                    .addField("timestamp", long.class, FieldAttribute.PRIMARY_KEY)
                    .addField("id", String.class)
                    .addField("idm", String.class)
                    .addField("datetime", String.class)
                    .addField("match", int.class)
                    .addField("matchlog", String.class);
        }
    }

    /**
     * Every MyMigration instance equals every other and has the same hash, so Realm configurations
     * built with separate instances compare equal.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof MyMigration);
    }
}
