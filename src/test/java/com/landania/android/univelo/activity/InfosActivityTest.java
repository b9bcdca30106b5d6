/*
 * Robolectric tests for the info screen: each one starts the real activity, clicks its buttons and
 * reads the intents that Robolectric records instead of starting them. The first test checks the
 * contact, rate and family buttons and the up arrow in one pass. The second makes intent
 * resolution strict, so nothing can handle the two store links, and checks that the screen still
 * stays open.
 */
package com.landania.android.univelo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landania.android.univelo.nancy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfosActivityTest {

    @Test
    public void contactRateAndFamilyOpenTheirPagesAndUpCloses() {
        InfosActivity activity = Robolectric.setupActivity(InfosActivity.class);
        activity.findViewById(R.id.infos_contact_button).performClick();
        // getNextStartedActivity takes the recorded intents in order, so each check reads the
        // intent started by the click just before it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The contact button wraps its mail intent in a chooser, and the inner intent travels as
        // the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is percent-encoded: the space becomes %20 and é becomes its two UTF-8 bytes,
        // %C3%A9.
        assertEquals("mailto:contact@mail.example?subject=Contact%20V%C3%A9los%20Nancy", mail.getDataString());

        activity.findViewById(R.id.infos_rate_button).performClick();
        assertEquals("market://details?id=com.landania.android.univelo.nancy",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.infos_univelo_family_button).performClick();
        assertEquals("market://search?q=com.landania.android.univelo",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Clicking android.R.id.home simulates the action bar's up arrow, and the activity answers
        // it by finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateAndFamilyWithoutAStoreLeaveTheScreenOpen() {
        InfosActivity activity = Robolectric.setupActivity(InfosActivity.class);
        // With checkActivities(true), startActivity throws for an intent that no installed
        // activity resolves, as when no store app is present. An uncaught throw would fail
        // performClick, so the test passes only if the clicks survive it and the activity stays
        // open.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.infos_rate_button).performClick();
        activity.findViewById(R.id.infos_univelo_family_button).performClick();
        assertFalse(activity.isFinishing());
    }
}
