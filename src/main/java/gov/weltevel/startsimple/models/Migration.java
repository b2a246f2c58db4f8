/*
 * Upgrades a stored Realm schema one version at a time, from the version on disk to
 * REALM_SCHEMA_VERSION. migrate keeps a running counter that starts at oldVersion and tests it
 * against each step number in order. Steps 0 through 18 each end by incrementing the counter, so
 * one call chains through every later step; a database at version 3 runs steps 3, 4, 5 and onward
 * to 19. All steps share one RealmSchema, and later steps look up classes that earlier steps
 * created, so the order of the blocks matters. Most steps fetch a class by name and skip their
 * field changes when that class is absent, but still advance the counter.
 */
package gov.weltevel.startsimple.models;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Objects;

import java.util.Date;

import timber.log.Timber;

/**
 * Upgrades the realm schema step by step from an older version to {@link #REALM_SCHEMA_VERSION}.
 */
public class Migration implements RealmMigration {
    /**
     * Target schema version; step 19 is the last block and brings a version 19 schema up to this
     * value.
     */
    public static final int REALM_SCHEMA_VERSION = 20;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Local copy so each block can advance it and hand over to the next block within the same
        // call.
        long version = oldVersion;
        Timber.d("migrate realm from %s to %s", oldVersion, newVersion);

        // Shared by every step; classes created through it are visible to get calls in later steps
        // of the same migration.
        RealmSchema schema = realm.getSchema();

        if (version == 0) {
            // add archivedAt column to Reminders
            RealmObjectSchema reminderSchema = schema.get("Reminder");
            // With no Reminder class the column is skipped, but the version still advances.
            if (reminderSchema != null) {
                reminderSchema.addField("archivedAt", Date.class);
            }
            version++;
        }
        if (version == 1) {
            RealmObjectSchema challengeSchema = schema.create("Challenge");
            if (challengeSchema != null) {
                challengeSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                challengeSchema.addField("title", String.class);
                challengeSchema.addField("description", String.class);
                challengeSchema.addField("startsOn", String.class);
                challengeSchema.addField("startTime", String.class);
                challengeSchema.addField("endsOn", String.class);
                challengeSchema.addField("endTime", String.class);
                // Primitive boolean and int fields like this one give existing rows a default of
                // false or 0.
                challengeSchema.addField("isPopup", boolean.class);
                challengeSchema.addField("startColor", String.class);
                challengeSchema.addField("endColor", String.class);
                challengeSchema.addField("badgeType", String.class);
                challengeSchema.addField("challengeType", String.class);
                challengeSchema.addField("requiredGoals", int.class);
                challengeSchema.addField("requiredStreakDays", int.class);
                challengeSchema.addField("requiredBadges", int.class);
                challengeSchema.addField("notification", String.class);
                challengeSchema.addField("isOfficial", boolean.class);
                challengeSchema.addField("comingSoon", String.class);
            }

            RealmObjectSchema challengeProgressSchema = schema.create("ChallengeProgress");
            if (challengeProgressSchema != null) {
                challengeProgressSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                // requireNonNull makes the migration fail with a NullPointerException if User is
                // absent, rather than passing null to addRealmObjectField.
                challengeProgressSchema.addRealmObjectField("user", Objects.requireNonNull(schema.get("User")));
                challengeProgressSchema.addRealmObjectField("challenge", Objects.requireNonNull(schema.get("Challenge")));
                challengeProgressSchema.addField("isEnrolled", boolean.class);
                // A list of plain strings holding ids, not links to other objects.
                challengeProgressSchema.addRealmListField("completionIds", String.class);
                challengeProgressSchema.addField("didAlertStart", boolean.class);
                challengeProgressSchema.addField("didAlertEnd", boolean.class);
            }
            version++;
        }
        // Adds a title and message pair for each of the four challenge notifications: start, two
        // days, last day and end.
        if(version == 2) {
            RealmObjectSchema challengeSchema = schema.get("Challenge");
            if(challengeSchema != null) {
                challengeSchema.addField("startNotificationTitle", String.class);
                challengeSchema.addField("startNotificationMessage", String.class);
                challengeSchema.addField("twoDayNotificationTitle", String.class);
                challengeSchema.addField("twoDayNotificationMessage", String.class);
                challengeSchema.addField("lastDayNotificationTitle", String.class);
                challengeSchema.addField("lastDayNotificationMessage", String.class);
                challengeSchema.addField("endNotificationTitle", String.class);
                challengeSchema.addField("endNotificationMessage", String.class);
            }
            version++;
        }
        if (version == 3) {
            RealmObjectSchema challengeReminderSchema = schema.create("ChallengeReminder");
            // The reminders list on Challenge is added only inside this check, because the list
            // needs ChallengeReminder as its element schema.
            if (challengeReminderSchema != null) {
                challengeReminderSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                challengeReminderSchema.addField("title", String.class);
                challengeReminderSchema.addField("message", String.class);
                challengeReminderSchema.addField("remindOn", String.class);
                challengeReminderSchema.addField("remindTime", String.class);

                RealmObjectSchema challengeSchema = schema.get("Challenge");
                if (challengeSchema != null) {
                    challengeSchema.addRealmListField("reminders", challengeReminderSchema);
                }
            }

            RealmObjectSchema challengeProgressSchema = schema.get("ChallengeProgress");
            if (challengeProgressSchema != null) {
                // Another list of id strings, alongside completionIds from step 1.
                challengeProgressSchema.addRealmListField("earningIds", String.class);
            }
            version++;
        }
        if (version == 4) {
            RealmObjectSchema badgeSchema = schema.create("Badge");
            if (badgeSchema != null) {
                badgeSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                badgeSchema.addField("title", String.class);
                badgeSchema.addField("instructions", String.class);
                badgeSchema.addField("completed", String.class);
                badgeSchema.addField("color", String.class);
                badgeSchema.addField("padding", int.class);
                badgeSchema.addField("isFoodGroup", boolean.class);
                badgeSchema.addField("isSingle", boolean.class);
                badgeSchema.addField("isChallenge", boolean.class);
                badgeSchema.addField("imageUrl", String.class);
                badgeSchema.addField("incompleteImageUrl", String.class);
                badgeSchema.addField("lottieUrl", String.class);
            }

            RealmObjectSchema challengeSchema = schema.get("Challenge");
            if (challengeSchema != null) {
                challengeSchema.addField("badgeId", String.class);
                // badgeType is dropped in favour of badgeId, so whatever it held is not carried
                // over.
                challengeSchema.removeField("badgeType");
            }
            version++;
        }
        if (version == 5) {
            // remove badgeType only if it is still present
            RealmObjectSchema challengeSchema = schema.get("Challenge");
            // The hasField check lets this step run whether or not step 4 already removed the
            // column.
            if (challengeSchema != null && challengeSchema.hasField("badgeType")) {
                challengeSchema.removeField("badgeType");
            }
            version++;
        }
        if (version == 6) {
            RealmObjectSchema challengeSchema = schema.get("Challenge");
             if (challengeSchema != null) {
                 // Soft-delete timestamp; old challenges start with no value.
                 challengeSchema.addField("deletedAt", Date.class);
             }
            version++;
        }
        if (version == 7) {
            RealmObjectSchema badgeSchema = schema.get("Badge");
             if (badgeSchema != null) {
                 badgeSchema.addField("order", int.class);
             }
            version++;
        }
        // Adds updatedAt timestamps across most classes, plus plain id strings and links for
        // syncing.
        if (version == 8) {
            RealmObjectSchema badgeSchema = schema.get("Badge");
            if(badgeSchema != null) {
                badgeSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema challengeSchema = schema.get("Challenge");
            if (challengeSchema != null) {
                challengeSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema challengeProgressSchema = schema.get("ChallengeProgress");
            if (challengeProgressSchema != null) {
                // challengeId is a plain string, separate from the challenge link added in step 1.
                challengeProgressSchema.addField("challengeId", String.class);
                challengeProgressSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema chatllengeReminderSchema = schema.get("ChallengeReminder");
            if (chatllengeReminderSchema != null) {
                chatllengeReminderSchema.addField("challengeId", String.class);
                chatllengeReminderSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema completionSchema = schema.get("Completion");
            if (completionSchema != null) {
                completionSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema earningSchema = schema.get("Earning");
            if(earningSchema != null) {
                earningSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema goalSchema = schema.get("Goal");
            if (goalSchema != null) {
                goalSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema reminderSchema = schema.get("Reminder");
            if(reminderSchema != null) {
                reminderSchema.addField("updatedAt", Date.class);
                reminderSchema.addField("goalId", String.class);
                reminderSchema.addField("challengeId", String.class);
                reminderSchema.addField("challengeReminderId", String.class);
                // These links need Challenge from step 1 and ChallengeReminder from step 3;
                // requireNonNull throws if either class is absent.
                reminderSchema.addRealmObjectField("challenge", Objects.requireNonNull(schema.get("Challenge")));
                reminderSchema.addRealmObjectField("challengeReminder", Objects.requireNonNull(schema.get("ChallengeReminder")));
            }

            RealmObjectSchema selectionSchema = schema.get("Selection");
            if (selectionSchema != null) {
                selectionSchema.addField("updatedAt", Date.class);
            }

            RealmObjectSchema tipSchema = schema.get("Tip");
            if (tipSchema != null) {
                tipSchema.addField("updatedAt", Date.class);
                tipSchema.addField("goalId", String.class);
            }

            RealmObjectSchema userSchema = schema.get("User");
            if (userSchema != null) {
                userSchema.addField("updatedAt", Date.class);
                // Adds sub, email, names and lastSyncedAt to the existing User class.
                userSchema.addField("sub", String.class);
                userSchema.addField("email", String.class);
                userSchema.addField("givenName", String.class);
                userSchema.addField("familyName", String.class);
                userSchema.addField("lastSyncedAt", Date.class);
            }
            version++;
        }
        if(version == 9) {
            RealmObjectSchema goalSchema = schema.get("Goal");
            // deletedAt is added only if absent, so this step does not depend on whether Goal or
            // Tip already have the column.
            if (goalSchema != null && !goalSchema.hasField("deletedAt")) {
                goalSchema.addField("deletedAt", Date.class);
            }

            RealmObjectSchema tipSchema = schema.get("Tip");
            if (tipSchema != null && !tipSchema.hasField("deletedAt")) {
                tipSchema.addField("deletedAt", Date.class);
            }
            version++;
        }
        if(version == 10) {
            RealmObjectSchema favoriteSchema = schema.create("Favorite");
            RealmObjectSchema tipSchema = schema.get("Tip");
            RealmObjectSchema userSchema = schema.get("User");

            // Fields go on Favorite only when all three classes exist; otherwise Favorite is left
            // created but with no fields.
            if(favoriteSchema != null && tipSchema != null && userSchema != null) {
                favoriteSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                favoriteSchema.addField("isFavorite", boolean.class);
                favoriteSchema.addField("tipId", String.class);
                favoriteSchema.addField("userId", String.class);
                // Favorite keeps both the plain tipId and userId strings and links to the Tip and
                // User objects.
                favoriteSchema.addRealmObjectField("tip", tipSchema);
                favoriteSchema.addRealmObjectField("user", userSchema);
                favoriteSchema.addField("updatedAt", Date.class);
                favoriteSchema.addField("deletedAt", Date.class);
            }

            // imageUrl is added to Tip whether or not Favorite received its fields.
            if(tipSchema != null) {
                tipSchema.addField("imageUrl", String.class);
            }

            version++;
        }
        if(version == 11) {
            RealmObjectSchema challengeSchema = schema.get("Challenge");
            if(challengeSchema != null) {
                // New boolean flags start as false on existing challenges.
                challengeSchema.addField("isNew", boolean.class);
                challengeSchema.addField("startAnytime", boolean.class);
                challengeSchema.addField("activeOn", String.class);
                challengeSchema.addField("activeTime", String.class);
            }
            version++;
        }
        if(version == 12) {
            RealmObjectSchema challengeSchema = schema.get("Challenge");
            if(challengeSchema != null) {
                // Stored as a String, not parsed into a number.
                challengeSchema.addField("minimumAppVersion", String.class);
            }
            version++;
        }
        if(version == 13) {
            RealmObjectSchema userSchema = schema.get("User");
            if(userSchema != null) {
                userSchema.addField("quizCode", String.class);
                // Starts as false for every existing user.
                userSchema.addField("hasAppliedQuizCode", boolean.class);
            }
            version++;
        }
        if(version == 14) {
            RealmObjectSchema badgeSchema = schema.get("Badge");
            if (badgeSchema != null) {
                badgeSchema.addField("isBalloons", boolean.class);
            }
            version++;
        }
        if(version == 15) {
            RealmObjectSchema settingSchema = schema.create("Setting");
            if(settingSchema != null) {
                // Setting uses its string key as primary key, so each key holds one row.
                settingSchema.addField("key", String.class, FieldAttribute.PRIMARY_KEY);
                settingSchema.addField("value", String.class);
            }
            version++;
        }
        if(version == 16) {
            RealmObjectSchema userSchema = schema.get("User");
                if(userSchema != null) {
                    // Integer.class rather than int makes quizScore nullable, so existing users
                    // get null instead of 0.
                    userSchema.addField("quizScore", Integer.class);
            }
            version++;
        }
        if(version == 17) {
            RealmObjectSchema earningSchema = schema.get("Earning");
            if(earningSchema != null) {
                // earnedOn is a string, unlike the Date fields used for timestamps.
                earningSchema.addField("earnedOn", String.class);
            }
            version++;
        }
        if(version == 18) {
            RealmObjectSchema badgeSchema = schema.get("Badge");
            if(badgeSchema != null) {
                badgeSchema.addField("badgeGroupId", String.class);

                // BadgeGroup is created only when Badge exists, because its badges list points to
                // Badge.
                RealmObjectSchema badgeGroupSchema = schema.create("BadgeGroup");
                if(badgeGroupSchema != null) {
                    badgeGroupSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY);
                    badgeGroupSchema.addField("title", String.class);
                    badgeGroupSchema.addField("order", int.class);
                    badgeGroupSchema.addField("updatedAt", Date.class);
                    // Links each group to its badges, while each badge holds a plain badgeGroupId
                    // string.
                    badgeGroupSchema.addRealmListField("badges", badgeSchema);
                }
            }

            RealmObjectSchema userSchema = schema.get("User");
            if(userSchema != null) {
                // An int field, so existing users start with 0 interactions.
                userSchema.addField("myPlateInteractions", int.class);
                userSchema.addField("lastInteractedAt", Date.class);
                userSchema.addField("createdAt", Date.class);
            }
            version++;
        }
        // Last step; it brings a version 19 schema up to REALM_SCHEMA_VERSION.
        if(version == 19) {
            RealmObjectSchema badgeSchema = schema.get("Badge");
            if(badgeSchema != null) {
                badgeSchema.addField("earned", String.class);
            }
        }

    }
}
