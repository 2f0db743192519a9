/*
 * Lets the user pick a text-to-speech language and voice, set pitch and speech rate, and hear a
 * sample sentence. onCreate restores earlier choices from the default SharedPreferences and
 * creates the engine. When onInit succeeds, setVoices fills a single-choice ListView with the
 * engine's voices for that language. The language label opens a dialog whose choice reloads the
 * list and holds the pick in temp fields. Clicking a voice row applies it, writes the voice name,
 * row index, locale, language index and label to preferences, and speaks the sentence that
 * getDefaultMessage picks from the saved index.
 */
package com.valnotia.francesco.parlami;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class VoiceConfiguration extends AppCompatActivity {
    private ListView listView;
    private TextToSpeech textToSpeech;
    private TextView tvPitchValue, tvSpeechRateValue;
    /**
     * Replaced by a new adapter each time setVoices finishes.
     */
    private ArrayAdapter adapter;
    private SeekBar seekBarPitch, seekBarSpeechRate;
    /**
     * Last sample sentence chosen. The dialog, getCountryStartup and getDefaultMessage all write
     * it; it is still empty when onInit logs it, because setVoices runs asynchronously.
     */
    String defaultMessage = "";
    /**
     * Maps each row label to the engine voice name. It is never cleared, so entries from earlier
     * languages stay.
     */
    ArrayMap<String, String> arrayMap = new ArrayMap<>();
    /**
     * Set only after onInit succeeds and setLanguage reports neither missing data nor an
     * unsupported language. Until then the language label ignores clicks.
     */
    private boolean ttsSuccess = false;
    /**
     * Both hold progress / 10 from their seek bar. They stay 0.0 until a bar moves, and a row
     * click passes them to the engine either way.
     */
    double speechPitch = 0.0;
    double speechRate = 0.0;
    private TextView tvSetLanguage;
    SharedPreferences prefs;
    /**
     * Restored in onCreate from "locale". setVoices replaces it with the language-only locale it
     * was given.
     */
    private Locale locale;
    /**
     * position is the saved language index that the dialog preselects. position_type is the saved
     * voice row index, -1 when none is saved. item_language_position_temp is the dialog's latest
     * pick, written to preferences only on the next row click.
     */
    private int position, position_type, item_language_position_temp;
    /**
     * Label of the picked language, shown on tvSetLanguage and saved as "default_country" on a row
     * click.
     */
    private String language_country_name_temp;
    /**
     * Row labels backing the adapter; setVoices swaps in a fresh list.
     */
    ArrayList<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_configuration);

        prefs = PreferenceManager.getDefaultSharedPreferences(VoiceConfiguration.this);
        //carico la lingua, predefinita, salvata in memoria
        position = prefs.getInt("item language", 0);
        // Row index of the last clicked voice, used later to re-check that row.
        position_type = prefs.getInt("item language type", -1);
        // Seeded with the saved index, so a row click with no new dialog choice rewrites the same
        // value.
        item_language_position_temp = position;

        initializeViews();
        // The engine is created before locale is assigned at the end of onCreate. onInit's success
        // branch reads locale, so it relies on the callback running after these lines.
        initializeTextToSpeech();

        // textToSpeech already exists here, which the seek bar callbacks need because they call it
        // directly.
        controlSpeechRate();
        controlSpeechPitch();

        //theme dark
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        list = new ArrayList<>();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // This position parameter shadows the field and is the clicked row index.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //return item click listView
                String itemListView = parent.getItemAtPosition(position).toString();

                // Used only if the clicked label has no arrayMap entry.
                String voiceName = "en-us-x-sfg-local";
                for (int i = 0; i < arrayMap.size(); i++) {
                    if (arrayMap.keyAt(i).equals(itemListView)) {
                        voiceName = arrayMap.valueAt(i);
                        break;
                    }
                }
                // With untouched seek bars this sets pitch and rate to 0.
                textToSpeech.setPitch((float) speechPitch);
                textToSpeech.setSpeechRate((float) speechRate);
                textToSpeech.setLanguage(locale);

                // The Voice is built from the looked-up name and the current locale with fixed
                // flags and features, not taken from getVoices().
                Set<String> features = new HashSet<>();
                features.add("male");
                Voice voice = new Voice(voiceName, locale, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, true, features);
                textToSpeech.setVoice(voice);

                // Each value is written with its own apply(). "locale" gets locale.toString(), a
                // language code such as "fr", which onCreate parses back with forLanguageTag. The
                // dialog's language choice becomes persistent only here.
                prefs.edit().putString("default", voiceName).apply();
                prefs.edit().putInt("item language type", position).apply();
                position_type = position;
                prefs.edit().putString("locale", locale.toString()).apply();
                prefs.edit().putInt("item language", item_language_position_temp).apply();
                prefs.edit().putString("default_country", language_country_name_temp).apply();

                //reading text
                speakOut();
            }
        });

        tvSetLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs voices to list, so it opens only after the engine is ready.
                if (ttsSuccess) {
                    dialogSetLanguage();
                }
            }
        });


        // The label falls back to the default_language string when nothing is saved.
        language_country_name_temp = prefs.getString("default_country", getString(R.string.default_language));
        tvSetLanguage.setText(language_country_name_temp);

        //locale
        String locale_temp = prefs.getString("locale", Locale.getDefault().getLanguage());
        // Saved values are language codes such as "fr". With nothing saved, the device language is
        // used.
        locale = Locale.forLanguageTag(locale_temp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Don't forget to shutdown textToSpeech!
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    private void initializeViews() {
        listView = findViewById(R.id.listview);
        tvPitchValue = findViewById(R.id.tv_pitch_value);
        tvSpeechRateValue = findViewById(R.id.tv_speech_rate_value);
        seekBarPitch = findViewById(R.id.seekbar_pitch);
        seekBarSpeechRate = findViewById(R.id.seekbar_speech_rate);
        tvSetLanguage = findViewById(R.id.tv_set_language);
    }

    /**
     * Creates the engine. Its asynchronous onInit checks that locale is usable and then loads that
     * language's voices.
     */
    private void initializeTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onInit(int status) {

                Log.e("qwe", "11");

                if (status == TextToSpeech.SUCCESS) {
                    //controlla che la lingua locale sia supportata dal sistema
                    int res = textToSpeech.setLanguage(locale);
                    Log.e("qwe", locale.toString() + " " + res);

                    // Either failure leaves ttsSuccess false, so no voices are listed and the
                    // dialog stays closed.
                    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(getApplicationContext(), "Language not supported!", Toast.LENGTH_SHORT).show();
                        Log.e("qwe", "error");
                    } else {
                        ttsSuccess = true;
                        //setDefaultVoice
                        setVoices(Locale.forLanguageTag(locale.getLanguage()));
                        Log.e("qwe", defaultMessage);
                    }
                } else {
                    Log.e("qwe", "error 2");
                }
            }
        });
    }

    /**
     * QUEUE_FLUSH drops any sample still playing before this one starts.
     */
    private void speakOut() {
        textToSpeech.speak(getDefaultMessage(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Reads the index saved by the last row click. 0 (device default) and -1 (nothing saved) speak
     * locale's display name, e.g. "French" for locale fr on an English device. 1 to 9 follow the
     * dialog's order. Any other value returns the previous defaultMessage unchanged.
     */
    private String getDefaultMessage() {
        int item_language = prefs.getInt("item language", 0);
        if (item_language == 0) {
            defaultMessage = locale.getDisplayName();
        } else if (item_language == 1) {
            defaultMessage = "This is an example of an English speech synthesis";
        } else if (item_language == 2) {
            defaultMessage = "Este es un ejemplo de síntesis de voz en español";
        } else if (item_language == 3) {
            defaultMessage = "Ceci est un exemple de synthèse vocale en français";
        } else if (item_language == 4) {
            defaultMessage = "Dies ist ein Beispiel für eine Sprachsynthese auf Deutsch";
        } else if (item_language == 5) {
            defaultMessage = "Questo è un esempio di sintesi vocale in italiano";
        } else if (item_language == 6) {
            defaultMessage = "Это пример синтеза речи на русском языке";
        } else if (item_language == 7) {
            defaultMessage = "これは日本の音声合成の例です";
        } else if (item_language == 8) {
            defaultMessage = "이것은 한국어 음성 합성의 예입니다";
        } else if (item_language == 9) {
            defaultMessage = "這是中文語音合成的一個例子";
        } else if (item_language == -1) {
            defaultMessage = locale.getDisplayName();
        }
        return defaultMessage;
    }

    /**
     * Compares the given name, ignoring case, against the localized language names in string
     * resources. If none matches, the input itself becomes the message. It also stores the result
     * in defaultMessage.
     */
    private String getCountryStartup(String countryStartup) {
        if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.English))) {
            defaultMessage = "This is an example of an English speech synthesis";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Spanish))) {
            defaultMessage = "Este es un ejemplo de síntesis de voz en español";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.French))) {
            defaultMessage = "Ceci est un exemple de synthèse vocale en français";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.German))) {
            defaultMessage = "Dies ist ein Beispiel für eine Sprachsynthese auf Deutsch";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Italian))) {
            defaultMessage = "Questo è un esempio di sintesi vocale in italiano";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Russian))) {
            defaultMessage = "Это пример синтеза речи на русском языке";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Japanese))) {
            defaultMessage = "これは日本の音声合成の例です";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Korean))) {
            defaultMessage = "이것은 한국어 음성 합성의 예입니다";
        } else if (countryStartup.toLowerCase().equalsIgnoreCase(getString(R.string.Chinese))) {
            defaultMessage = "這是中文語音合成的一個例子";
        } else {
            defaultMessage = countryStartup;
        }

        return defaultMessage;
    }

    /**
     * Progress maps to rate as progress / 10; progress 15 gives rate 1.5 and the label "1.5 f".
     * All three callbacks do the same, so the rate follows touch start, drag and release.
     */
    private void controlSpeechRate() {
        if (seekBarSpeechRate != null)
            seekBarSpeechRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    tvSpeechRateValue.setText(seekBar.getProgress() / 10f + " f");
                    speechRate = seekBar.getProgress() / 10.0;
                    textToSpeech.setSpeechRate(seekBar.getProgress() / 10f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tvSpeechRateValue.setText(seekBar.getProgress() / 10f + " f");
                    speechRate = seekBar.getProgress() / 10.0;
                    textToSpeech.setSpeechRate(seekBar.getProgress() / 10f);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    tvSpeechRateValue.setText(seekBar.getProgress() / 10f + " f");
                    speechRate = seekBar.getProgress() / 10.0;
                    textToSpeech.setSpeechRate(seekBar.getProgress() / 10f);
                }
            });
    }

    /**
     * Same mapping as the rate bar: progress 8 gives pitch 0.8, shown as "0.8 f" and applied to
     * the engine at once.
     */
    private void controlSpeechPitch() {
        if (seekBarPitch != null)
            seekBarPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    speechPitch = seekBar.getProgress() / 10.0;
                    tvPitchValue.setText(seekBar.getProgress() / 10f + " f");
                    textToSpeech.setPitch(seekBar.getProgress() / 10f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    speechPitch = seekBar.getProgress() / 10.0;
                    tvPitchValue.setText(seekBar.getProgress() / 10f + " f");
                    textToSpeech.setPitch(seekBar.getProgress() / 10f);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    speechPitch = seekBar.getProgress() / 10.0;
                    tvPitchValue.setText(seekBar.getProgress() / 10f + " f");
                    textToSpeech.setPitch(seekBar.getProgress() / 10f);
                }
            });
    }

    /**
     * Lists the engine voices whose language matches type, on a background thread, and then shows
     * them. Rows are numbered from 1 on each call.
     */
    private void setVoices(final Locale type) {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Filled off the main thread; it replaces list, which the shown adapter holds, only in
            // onPostExecute.
            final ArrayList<String> rows = new ArrayList<>();

            @Override
            protected String doInBackground(Void... voids) {

                // list is rebuilt for each language, but arrayMap keeps earlier entries; put()
                // replaces any entry whose label repeats.
                // locale becomes the language-only type, which the row click later stores under
                // "locale".
                locale = type;
                int j = 0;
                for (Voice v : textToSpeech.getVoices()) {
                    // type is language-only, so toString() is just its code: "fr" matches fr-FR
                    // and fr-CA voices alike.
                    if (v.getLocale().getLanguage().equals(type.toString())) {
                        j++;
                        // Label example with an English device locale: "1 - FR French (France)".
                        // The same string goes into rows, so a clicked row finds its voice name.
                        arrayMap.put(j + " - " + v.getLocale().getCountry() + " " + v.getLocale().getDisplayName(), v.getName());
                        rows.add(j + " - " + v.getLocale().getCountry() + " " + v.getLocale().getDisplayName());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread, so the list and adapter are swapped only there.
                list = rows;
                adapter = new ArrayAdapter(VoiceConfiguration.this, android.R.layout.simple_list_item_single_choice, list);
                listView.setAdapter(adapter);
                // The check uses the row index alone, so after a language change it marks
                // whichever voice now sits at that index.
                listView.setItemChecked(position_type, true);
            }
        };
        task.execute();
    }

    @SuppressLint("LongLogTag")
    private void dialogSetLanguage() {
        position = prefs.getInt("item language", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(VoiceConfiguration.this);
        builder.setTitle(getString(R.string.set_language));
        final String[] selectArray = getResources().getStringArray(R.array.listValue);
        // setSingleChoiceItems below sets the same array, this time with radio buttons and the
        // listener.
        builder.setItems(selectArray, null);
        builder.setSingleChoiceItems(selectArray, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Each case sets the sample, shows the label, reloads voices and holds the index
                // and label until a row click saves them. A which above 9 matches no case and does
                // nothing.
                switch (which) {
                    case 0:
                        // Item 0 follows the device language rather than a fixed one.
                        defaultMessage = getCountryStartup(Locale.getDefault().getDisplayName());
                        tvSetLanguage.setText(selectArray[0]);
                        setVoices(Locale.forLanguageTag(Locale.getDefault().getLanguage()));
                        item_language_position_temp = 0;
                        language_country_name_temp = selectArray[0];
                        CloseDialog(dialog);
                        break;
                    case 1:
                        defaultMessage = "This is an example of an English speech synthesis";
                        tvSetLanguage.setText(selectArray[1]);
                        setVoices(Locale.ENGLISH);
                        item_language_position_temp = 1;
                        language_country_name_temp = selectArray[1];
                        CloseDialog(dialog);
                        break;
                    case 2:
                        defaultMessage = "Este es un ejemplo de síntesis de voz en español";
                        tvSetLanguage.setText(selectArray[2]);
                        // Only the language code "es" reaches setVoices; the country is dropped.
                        Locale localeSpanish = new Locale("es", "ES");
                        Log.e("qwe", localeSpanish.toString());
                        setVoices(Locale.forLanguageTag(localeSpanish.getLanguage()));
                        item_language_position_temp = 2;
                        language_country_name_temp = selectArray[2];
                        CloseDialog(dialog);
                        break;
                    case 3:
                        defaultMessage = "Ceci est un exemple de synthèse vocale en français";
                        tvSetLanguage.setText(selectArray[3]);
                        Log.e("qwe", Locale.FRENCH.toString());
                        setVoices(Locale.FRENCH);
                        item_language_position_temp = 3;
                        language_country_name_temp = selectArray[3];
                        CloseDialog(dialog);
                        break;
                    case 4:
                        defaultMessage = "Dies ist ein Beispiel für eine Sprachsynthese auf Deutsch";
                        tvSetLanguage.setText(selectArray[4]);
                        setVoices(Locale.GERMAN);
                        item_language_position_temp = 4;
                        language_country_name_temp = selectArray[4];
                        CloseDialog(dialog);
                        break;
                    case 5:
                        defaultMessage = "Questo è un esempio di sintesi vocale in italiano";
                        tvSetLanguage.setText(selectArray[5]);
                        setVoices(Locale.ITALIAN);
                        item_language_position_temp = 5;
                        language_country_name_temp = selectArray[5];
                        CloseDialog(dialog);
                        break;
                    case 6:
                        defaultMessage = "Это пример синтеза речи на русском языке";
                        tvSetLanguage.setText(selectArray[6]);
                        // As with Spanish, only "ru" is passed on.
                        Locale localeRussian = new Locale("ru", "RU");
                        Log.e("qwe", localeRussian.toString());
                        setVoices(Locale.forLanguageTag(localeRussian.getLanguage()));
                        item_language_position_temp = 6;
                        language_country_name_temp = selectArray[6];
                        CloseDialog(dialog);
                        break;
                    case 7:
                        defaultMessage = "これは日本の音声合成の例です";
                        tvSetLanguage.setText(selectArray[7]);
                        setVoices(Locale.JAPANESE);
                        item_language_position_temp = 7;
                        language_country_name_temp = selectArray[7];
                        CloseDialog(dialog);
                        break;
                    case 8:
                        defaultMessage = "이것은 한국어 음성 합성의 예입니다";
                        tvSetLanguage.setText(selectArray[8]);
                        setVoices(Locale.KOREAN);
                        item_language_position_temp = 8;
                        language_country_name_temp = selectArray[8];
                        CloseDialog(dialog);
                        break;
                    case 9:
                        defaultMessage = "這是中文語音合成的一個例子";
                        tvSetLanguage.setText(selectArray[9]);
                        setVoices(Locale.CHINESE);
                        item_language_position_temp = 9;
                        language_country_name_temp = selectArray[9];
                        CloseDialog(dialog);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The Handler uses the calling thread's looper, the main thread when called from the dialog.
     * The dialog stays open 500 ms with the new radio item checked, then dismiss runs.
     */
    public void CloseDialog(final DialogInterface dialog) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(r, 500);
    }
}
