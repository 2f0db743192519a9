/*
 * Drives the real VoiceConfiguration activity under Robolectric, with the TextToSpeech shadow
 * acting as the engine. setUp registers three voices and makes English available. Each test starts
 * the activity and fires the engine's init callback, then clicks the language label, the dialog
 * rows or the voice rows, and checks the views, the stored preferences and what the engine was
 * given. The main looper runs only when idle() is called, so anything posted after a callback or a
 * dialog pick shows up only after that call. The view helpers look up the current activity each
 * time, so after a restart they find the new instance.
 */
package com.valnotia.francesco.parlami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/**
 * Starts the real VoiceConfiguration under Robolectric; the test plays the text-to-speech engine
 * through Robolectric's TextToSpeech shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceConfigurationTest {
    /**
     * Kept as a field so a test can take the activity through destroy and then start a fresh one.
     */
    private ActivityController<VoiceConfiguration> controller;
    private VoiceConfiguration activity;

    @Before
    public void setUp() {
        // Static: a start in an earlier test would otherwise leave it set.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // AsyncTask background work runs inline on the calling thread, so the only pending step is
        // the result posted back to the main looper, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two English voices and one French voice. With only English available, the voice list
        // right after start shows just the two English rows.
        ShadowTextToSpeech.addVoice(new Voice("en-us-voice", Locale.US, 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-voice", Locale.UK, 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-voice", Locale.FRANCE, 400, 200, false, null));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    @Test
    public void opensWithDefaultLabelAndListsTheSavedLanguageVoices() {
        start();
        // Until the engine reports ready, the label shows the default-language string rather than
        // a language name.
        assertEquals(activity.getString(R.string.default_language), label().getText().toString());

        engineReady();

        ListView list = list();
        assertEquals(2, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(list.getItemAtPosition(i).toString().contains("English"));
        }
    }

    @Test
    public void dialogChangesLanguageOnlyOnceTheEngineIsReady() {
        start();
        label().performClick();
        // Before init, the click opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        engineReady();
        label().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = languageChoices();
        // The dialog lists ten languages with row 0 checked at first. Row 3 is French, as the
        // label check after idle() shows.
        assertEquals(10, choices.getCount());
        assertEquals(0, choices.getCheckedItemPosition());

        choices.performItemClick(null, 3, 3);
        // The new voices are gathered off the main thread; the shown rows stay until they are handed over.
        assertEquals(2, list().getAdapter().getCount());
        idle();
        assertEquals(activity.getString(R.string.French), label().getText().toString());
        assertEquals(1, list().getCount());
        assertTrue(list().getItemAtPosition(0).toString().contains("French"));
        assertTrue(dialog.isShowing());
        // The dialog stays up after the pick and closes only once the looper clock moves past
        // about half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickingAVoiceSetsSavesAndPreviewsIt() {
        start();
        engineReady();
        int row = rowOf("United States");

        list().performItemClick(null, row, row);

        // One click sets the engine voice, then stores the voice name, the "en" locale, language
        // index 0, the row index and the default label.
        assertEquals("en-us-voice", shadowOf(tts()).getCurrentVoice().getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("en-us-voice", prefs.getString("default", null));
        assertEquals("en", prefs.getString("locale", null));
        assertEquals(0, prefs.getInt("item language", -2));
        assertEquals(row, prefs.getInt("item language type", -2));
        assertEquals(activity.getString(R.string.default_language), prefs.getString("default_country", null));
        // The English preview speaks Locale.ENGLISH's display name in the default locale.
        assertEquals(Locale.ENGLISH.getDisplayName(), shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void pitchBarShowsTenthsAndSetsTheNextPreview() {
        // The label shows progress divided by ten, while the engine gets progress times ten. For
        // example, 8 shows as "0.8 f" and is sent as 80. For the rate bar, 15 shows as "1.5 f" and
        // is sent as 150.
        assertBarSetsEngine(R.id.seekbar_pitch, R.id.tv_pitch_value, 8, "0.8 f", "pitch", 80);
    }

    @Test
    public void speechRateBarShowsTenthsAndSetsTheNextPreview() {
        assertBarSetsEngine(R.id.seekbar_speech_rate, R.id.tv_speech_rate_value, 15, "1.5 f", "rate", 150);
    }

    @Test
    public void restartRestoresTheSavedLanguageAndVoice() {
        // French is made available before start so that this run's engine reports it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        start();
        engineReady();
        label().performClick();
        languageChoices().performItemClick(null, 3, 3);
        idle();
        list().performItemClick(null, 0, 0);
        assertEquals("Ceci est un exemple de synthèse vocale en français", shadowOf(tts()).getLastSpokenText());
        // Closing stops the preview and releases the engine.
        controller.pause().stop().destroy();
        // tts() still returns the old engine here, because no new activity has created one yet.
        assertTrue(shadowOf(tts()).isStopped());
        assertTrue(shadowOf(tts()).isShutdown());

        // start() replaces controller and activity, so tts() now returns the new activity's
        // engine.
        start();
        assertEquals(activity.getString(R.string.French), label().getText().toString());
        engineReady();
        assertEquals(1, list().getCount());
        assertTrue(list().getItemAtPosition(0).toString().contains("French"));
        // The saved voice comes back checked at row 0, and reopening the dialog checks French at
        // row 3.
        assertEquals(0, list().getCheckedItemPosition());
        label().performClick();
        assertEquals(3, languageChoices().getCheckedItemPosition());
    }

    @Test
    public void unsupportedLanguageWarnsAndKeepsTheDialogShut() {
        // commit() writes at once, so the value is in place before the activity reads it. "de" is
        // never made available, so the check against the engine fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale", "de").commit();
        start();
        engineReady();
        assertEquals("Language not supported!", ShadowToast.getTextOfLatestToast());
        label().performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void assertBarSetsEngine(int barId, int labelId, int progress, String shown, String key, int engineValue) {
        start();
        engineReady();
        ((SeekBar) activity.findViewById(barId)).setProgress(progress);
        assertEquals(shown, ((TextView) activity.findViewById(labelId)).getText().toString());

        // The row click re-applies the bar's value before it previews.
        Bundle params = ReflectionHelpers.getField(tts(), "mParams");
        params.clear();
        list().performItemClick(null, 0, 0);
        assertEquals(engineValue, params.getInt(key));
    }

    private void start() {
        controller = Robolectric.buildActivity(VoiceConfiguration.class).setup();
        activity = controller.get();
    }

    /** Plays the engine: it reports that it started. */
    private void engineReady() {
        // The listener is the one the activity passed when it built its engine. Calling it with
        // SUCCESS tells the activity that start-up has finished.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextToSpeech tts() {
        // The most recently built engine, which after a restart belongs to the new activity.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private TextView label() {
        return activity.findViewById(R.id.tv_set_language);
    }

    private ListView list() {
        return activity.findViewById(R.id.listview);
    }

    private static ListView languageChoices() {
        // Works only after a dialog has been shown. If none has, the call fails instead of
        // returning a list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Returns the first row whose text contains the country name. If no row matches, it throws
     * AssertionError so the test fails and names the missing country.
     */
    private int rowOf(String country) {
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i).toString().contains(country)) return i;
        }
        throw new AssertionError("no row for " + country);
    }
}
