/*
 * Builds six challenge definitions as unmanaged Realm objects, each filled through its realmSet$
 * setters, then writes them all in one asynchronous Realm transaction. Challenge notifications are
 * scheduled only after that write succeeds, so the scheduler can see the stored rows. A failed
 * write is only logged. The objects fill different fields: some carry a type, a requirement count,
 * a badge and an end date, while others have only a start date and a coming-soon label.
 */
package gov.weltevel.startsimple.libs;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeReminder;

import io.realm.Realm;
import io.realm.RealmList;

import timber.log.Timber;

public final class Seeds {
    /**
     * Can run again on a later start. copyToRealmOrUpdate matches existing rows by the Challenge
     * primary key, so stored challenges are overwritten rather than duplicated. The whole object
     * is copied, so a field left unset on one of these objects is also written in its unset form
     * and replaces the stored value.
     */
    public static void seed(final SSApplication application) {
        // This instance is needed only to start the async transaction. The writes happen on the
        // separate Realm handed to execute().
        final Realm realm = Realm.getDefaultInstance();
        // Popup challenge marked official, with requiredGoals of 5 but no dates, challenge type or
        // reminders. Its description and notification text both state 5 goals, so they must change
        // together with requiredGoals.
        final Challenge secretarySonnyChallenge = new Challenge();
        secretarySonnyChallenge.realmSet$id("secretary-sonny");
        secretarySonnyChallenge.realmSet$title("Start Simple with Secretary Sonny");
        secretarySonnyChallenge.realmSet$description("Complete 5 goals by the end of Friday");
        secretarySonnyChallenge.realmSet$isPopup(true);
        secretarySonnyChallenge.realmSet$startColor("#3fa9f5");
        secretarySonnyChallenge.realmSet$endColor("#ff1d25");
        secretarySonnyChallenge.realmSet$badgeId("secretary_sonny");
        secretarySonnyChallenge.realmSet$requiredGoals(5);
        secretarySonnyChallenge.realmSet$notification("Start Simple with Secretary Sonny and complete 5 goals by Friday for an exclusive badge!");
        secretarySonnyChallenge.realmSet$isOfficial(true);

        // Dated challenge whose requirement is requiredBadges rather than requiredGoals, matching
        // its required_food_group_badges type. Dates and times are plain strings in yyyy-MM-dd and
        // HH:mm:ss form, the same formats every challenge and reminder here uses.
        final Challenge foodGroupBadgeChallenge = new Challenge();
        foodGroupBadgeChallenge.realmSet$id("fun-with-food-groups");
        foodGroupBadgeChallenge.realmSet$title("Fun with Food Groups");
        foodGroupBadgeChallenge.realmSet$description("Earn one food group badge this month");
        foodGroupBadgeChallenge.realmSet$startColor("#3D85C6");
        foodGroupBadgeChallenge.realmSet$endColor("#18ABAF");
        foodGroupBadgeChallenge.realmSet$comingSoon("Coming in spring");
        foodGroupBadgeChallenge.realmSet$startsOn("2020-04-01");
        foodGroupBadgeChallenge.realmSet$startTime("09:30:00");
        foodGroupBadgeChallenge.realmSet$endsOn("2020-04-30");
        foodGroupBadgeChallenge.realmSet$endTime("21:00:00");
        foodGroupBadgeChallenge.realmSet$challengeType("required_food_group_badges");
        foodGroupBadgeChallenge.realmSet$badgeId("fun_with_food_groups");
        foodGroupBadgeChallenge.realmSet$requiredBadges(1);
        foodGroupBadgeChallenge.realmSet$startNotificationTitle("Fun with Food Groups starts today!");
        foodGroupBadgeChallenge.realmSet$startNotificationMessage("Take our April challenge to build healthier habits and unlock an exclusive badge.");
        foodGroupBadgeChallenge.realmSet$endNotificationTitle("The Fun with Food Groups Challenge is over!");
        foodGroupBadgeChallenge.realmSet$endNotificationMessage("Did you complete the challenge? Share your badge and celebrate your success!");
        // The reminders go in an unmanaged RealmList attached to the challenge, so they are
        // written in the same transaction as the challenge. Each ChallengeReminder receives a key
        // string, a title, a message, and a date and time string in the same formats as the
        // challenge dates.
        final RealmList<ChallengeReminder> foodGroupReminders = new RealmList<>();
        foodGroupReminders.add(new ChallengeReminder("fun-with-food-groups-week2",
                "Week 2 of Fun with Food Groups!",
                "Have you been making progress toward your food group goals? Invite a friend!",
                "2020-04-08", "12:00:00"));
        foodGroupReminders.add(new ChallengeReminder("fun-with-food-groups-week3",
                "Fun with Food Groups is halfway done!",
                "Have you earned your exclusive challenge badge?",
                "2020-04-15", "12:00:00"));
        foodGroupReminders.add(new ChallengeReminder("fun-with-food-groups-week4",
                "Last week for a Fun with Food Groups badge!",
                "It's not too late – meet at least one food group goal 4 days in a row.",
                "2020-04-22", "12:00:00"));
        foodGroupBadgeChallenge.realmSet$reminders(foodGroupReminders);

        // Streak challenge: the required_streak_days type pairs with requiredStreakDays, set to 9,
        // which matches the 9 days named in its description and reminder texts. Its id does not
        // echo its title and is used as given.
        final Challenge myPlateBirthdayChallenge = new Challenge();
        myPlateBirthdayChallenge.realmSet$id("badge-bonanza");
        myPlateBirthdayChallenge.realmSet$title("MyPlate’s 9th Birthday");
        myPlateBirthdayChallenge.realmSet$description("Keep a 9 day streak, complete a goal 9 days in a row");
        myPlateBirthdayChallenge.realmSet$startColor("#FC466B");
        myPlateBirthdayChallenge.realmSet$endColor("#3F5EFB");
        myPlateBirthdayChallenge.realmSet$comingSoon("Coming in summer");
        myPlateBirthdayChallenge.realmSet$startsOn("2020-06-01");
        myPlateBirthdayChallenge.realmSet$startTime("09:30:00");
        myPlateBirthdayChallenge.realmSet$endsOn("2020-06-30");
        myPlateBirthdayChallenge.realmSet$endTime("21:00:00");
        myPlateBirthdayChallenge.realmSet$challengeType("required_streak_days");
        myPlateBirthdayChallenge.realmSet$badgeId("my_plate_birthday");
        myPlateBirthdayChallenge.realmSet$requiredStreakDays(9);
        myPlateBirthdayChallenge.realmSet$startNotificationTitle("The MyPlate Birthday Challenge starts today!");
        myPlateBirthdayChallenge.realmSet$startNotificationMessage("Celebrate MyPlate's 9th Birthday with our June challenge and unlock an exclusive badge.");
        myPlateBirthdayChallenge.realmSet$endNotificationTitle("The MyPlate Birthday Challenge is over!");
        myPlateBirthdayChallenge.realmSet$endNotificationMessage("Did you complete the challenge? Share your badge and celebrate your success!");
        // A separate list, so this challenge gets only its own three reminders and none of the
        // food group ones.
        final RealmList<ChallengeReminder> reminders = new RealmList<>();
        reminders.add(new ChallengeReminder("myplate-birthday-week2",
                "Week 2 of MyPlate’s Birthday Challenge!",
                "Have you been making progress toward your streak? Invite a friend!",
                "2020-06-08", "12:00:00"));
        reminders.add(new ChallengeReminder("myplate-birthday-week3",
                "The MyPlate Birthday Challenge is still on!",
                "Keep a 9 day streak and earn a new badge.",
                "2020-06-15", "12:00:00"));
        reminders.add(new ChallengeReminder("myplate-birthday-week4",
                "Last chance for the MyPlate Birthday Challenge!",
                "It's not too late - start your 9 day streak today to earn your badge.",
                "2020-06-22", "12:00:00"));
        myPlateBirthdayChallenge.realmSet$reminders(reminders);

        // The fall and winter entries carry only text, colors, a coming-soon label and a start
        // date and time. They have no end date, type, badge, requirement or notifications.
        final Challenge fallChallenge = new Challenge();
        fallChallenge.realmSet$id("goal-keeper");
        fallChallenge.realmSet$title("Fall Challenge");
        fallChallenge.realmSet$description("Check back for more challenge details");
        fallChallenge.realmSet$startColor("#FE8C00");
        fallChallenge.realmSet$endColor("#F83600");
        fallChallenge.realmSet$comingSoon("Coming in fall");
        fallChallenge.realmSet$startsOn("2020-09-01");
        fallChallenge.realmSet$startTime("09:30:00");

        final Challenge winterChallenge = new Challenge();
        winterChallenge.realmSet$id("my-plate-mania");
        winterChallenge.realmSet$title("Winter Challenge");
        winterChallenge.realmSet$description("Check back for more challenge details");
        winterChallenge.realmSet$startColor("#8360C3");
        winterChallenge.realmSet$endColor("#2EBF91");
        winterChallenge.realmSet$comingSoon("Coming in winter");
        winterChallenge.realmSet$startsOn("2020-12-01");
        winterChallenge.realmSet$startTime("09:30:00");

        // The only challenge set with isOfficial false, and the only one with two-day and last-day
        // notification texts. Its 21:00:00 end time is the "Friday at 9 pm" in its description and
        // messages, so the time and the texts must change together.
        final Challenge startSimpleChallenge = new Challenge();
        startSimpleChallenge.realmSet$id("start-simple");
        startSimpleChallenge.realmSet$title("Start Simple Challenge");
        startSimpleChallenge.realmSet$description("Complete 5 goals by Friday at 9 pm");
        startSimpleChallenge.realmSet$isPopup(true);
        startSimpleChallenge.realmSet$startsOn("2020-03-16");
        startSimpleChallenge.realmSet$startTime("09:30:00");
        startSimpleChallenge.realmSet$endsOn("2020-03-20");
        startSimpleChallenge.realmSet$endTime("21:00:00");
        startSimpleChallenge.realmSet$startColor("#1FA2FF");
        startSimpleChallenge.realmSet$endColor("#12D8FA");
        startSimpleChallenge.realmSet$badgeId("start_simple");
        startSimpleChallenge.realmSet$challengeType("required_goals");
        startSimpleChallenge.realmSet$requiredGoals(5);
        startSimpleChallenge.realmSet$isOfficial(false);
        startSimpleChallenge.realmSet$startNotificationTitle("New feature — Challenges!");
        startSimpleChallenge.realmSet$startNotificationMessage("Start Simple and complete 5 food group goals by Friday at 9 pm. Join the challenge today!");
        startSimpleChallenge.realmSet$twoDayNotificationTitle("Two days down! How’s it going?");
        startSimpleChallenge.realmSet$twoDayNotificationMessage("Meet your goals and stay on track to complete the Start Simple Challenge.");
        startSimpleChallenge.realmSet$lastDayNotificationTitle("Finish strong! Last day of the challenge!");
        startSimpleChallenge.realmSet$lastDayNotificationMessage("Don’t forget to mark off your goals — you can do it!");
        startSimpleChallenge.realmSet$endNotificationTitle("The Challenge has ended!");
        startSimpleChallenge.realmSet$endNotificationMessage("Great job participating in the Start Simple Challenge, hope you had fun! " +
                "Stay tuned for future challenges coming soon.");

        // All six upserts run in one transaction on a background thread, so either every challenge
        // is stored or none is.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(secretarySonnyChallenge);
                realm.copyToRealmOrUpdate(fallChallenge);
                realm.copyToRealmOrUpdate(myPlateBirthdayChallenge);
                realm.copyToRealmOrUpdate(foodGroupBadgeChallenge);
                realm.copyToRealmOrUpdate(winterChallenge);
                realm.copyToRealmOrUpdate(startSimpleChallenge);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Runs only after the commit, so notification scheduling works from the seeded
                // challenges rather than from an earlier state.
                application.notifications().scheduleChallengeNotifications();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable e) {
                // The failure is logged and nothing else happens: there is no retry and
                // notifications are not scheduled.
                Timber.e(e);
            }
        });
        // Closes the caller's instance straight after queuing the transaction; this call does not
        // wait for the write.
        realm.close();

        // Logged as soon as the transaction is queued, so it can appear before the write has
        // finished or failed.
        Timber.d("seeded application");
    }
}
