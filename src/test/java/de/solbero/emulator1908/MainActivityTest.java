/*
 * Drives MainActivity end to end under Robolectric. Each test opens a ROM built by rom() through
 * the real file-picker flow, advances the main looper clock so the app's own ticks run frames,
 * then checks status texts, dialogs, audio writes and pixels sampled from the drawn screen view.
 * PROGRAM shows the held buttons and its start count as pixels, so dark() reads input handling and
 * battery-RAM persistence straight off the picture. The controller and activity are fields because
 * some tests recreate or rebuild the activity and must carry on with the new instance.
 */
package de.solbero.emulator1908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Every job driven through the views and key events of the running activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
    /**
     * MBC1+RAM+BATTERY: counts its starts in SRAM, sends "Passed" over serial, plays a 512 Hz
     * tone, then in every VBlank writes the pressed buttons (bit 0 Right .. bit 7 Start) to tile
     * row 0 and the start count to tile row 1, so pixel column 7 - bit of screen row 0/1 shows it.
     */
    private static final String PROGRAM = "3E0AEA0000FA00A03CEA00A04F210002"
            + "2AB72808E0013E81E00218F4"
            + "3E80E0263E77E0243EFFE0253E80E0113EF0E0123E00E0133E87E014"
            + "3E20E000F0002FE60F473E10E000F0002FE60FCB37B047"
            + "F044FE9020FA78EA008079EA028018D9";

    /**
     * Taken through create, start and resume before each test; tests that recreate or rebuild the
     * activity reassign both fields.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private Activity activity = controller.get();

    /**
     * Assembles a 32 KiB ROM. It places a JP 0150 (C3 50 01) at 0x101, PROGRAM's hex pairs from
     * 0x150, the text Passed at 0x200 for the serial output, and the title at 0x134. It sets
     * cartridge type 0x03 and RAM-size code 0x02, then writes the header checksum.
     */
    static byte[] rom(String title, String program) {
        byte[] r = new byte[0x8000];
        r[0x101] = (byte) 0xC3;
        r[0x102] = 0x50;
        r[0x103] = 0x01;
        for (int i = 0; i < program.length() / 2; i++) {
            r[0x150 + i] = (byte) Integer.parseInt(program.substring(2 * i, 2 * i + 2), 16);
        }
        System.arraycopy("Passed".getBytes(), 0, r, 0x200, 6);
        System.arraycopy(title.getBytes(), 0, r, 0x134, title.length());
        r[0x147] = 0x03;
        r[0x149] = 0x02;
        // Header checksum: x = x - byte - 1 over 0x134-0x14C, kept to 8 bits; for bytes 0x41, 0x42
        // it goes 0 -> 0xBE -> 0x7B.
        int x = 0;
        for (int i = 0x134; i <= 0x14C; i++) x = (x - (r[i] & 255) - 1) & 255;
        r[0x14D] = (byte) x;
        return r;
    }

    private File write(byte[] data) throws Exception {
        File file = File.createTempFile("rom", ".gb");
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Clicks open, checks that an ACTION_OPEN_DOCUMENT picker was launched, and answers it with a
     * file Uri to a temp copy of data.
     */
    private void open(byte[] data) throws Exception {
        click(R.id.openRomButton);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(data))));
    }

    /**
     * Moves the main looper's clock forward by millis and runs what the app posted in that span;
     * emulated frames advance within these calls.
     */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void touch(int id, int action, float x, float y) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void key(int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** True when the Game Boy pixel (column, row) shows dark on the screen view, drawn 10:9 centred. */
    private boolean dark(int column, int row) {
        View screen = activity.findViewById(R.id.screen);
        Bitmap b = drawScreen();
        float scale = Math.min(screen.getWidth() / 160f, screen.getHeight() / 144f);
        float left = (screen.getWidth() - 160 * scale) / 2;
        float top = (screen.getHeight() - 144 * scale) / 2;
        return Color.green(b.getPixel((int) (left + (column + .5f) * scale), (int) (top + (row + .5f) * scale))) < 128;
    }

    private Bitmap drawScreen() {
        View screen = activity.findViewById(R.id.screen);
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        return b;
    }

    /**
     * Each of the 22 children of the skin layout must have been laid out with a nonzero width and
     * height.
     */
    private void assertAllPlaced() {
        ViewGroup skin = (ViewGroup) activity.findViewById(R.id.skinBackground).getParent();
        assertEquals(22, skin.getChildCount());
        for (int i = 0; i < skin.getChildCount(); i++) {
            assertTrue(skin.getChildAt(i).getWidth() > 0 && skin.getChildAt(i).getHeight() > 0);
        }
    }

    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Portrait puts the screen in the left quarter of the window and landscape past its first
     * third; the gamepad label's pixel size differs between the two.
     */
    @Test
    public void startShowsSkinInPortraitAndLandscape() {
        assertEquals("v2.4.13", text(R.id.versionLabel));
        assertEquals("Keine ROM geladen.", text(R.id.statusText));
        assertEquals("Keine Emulation aktiv", text(R.id.runtimeStatus));
        assertEquals("Kein Gamepad verbunden", text(R.id.gamepadStatus));
        assertAllPlaced();
        View screen = activity.findViewById(R.id.screen);
        assertTrue(screen.getLeft() < screen.getRootView().getWidth() / 4);
        assertEquals(33f, ((TextView) activity.findViewById(R.id.gamepadStatus)).getTextSize(), .5f);

        // Switching to landscape recreates the activity, so the field must point at the new
        // instance before any view is read.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertAllPlaced();
        screen = activity.findViewById(R.id.screen);
        assertTrue(screen.getLeft() > screen.getRootView().getWidth() / 3);
        assertEquals(27f, ((TextView) activity.findViewById(R.id.gamepadStatus)).getTextSize(), .5f);
    }

    @Test
    public void openRunsTheRomAndRefusesABadFile() throws Exception {
        open(rom("ACTTEST", PROGRAM));
        assertEquals("ROM geladen: ACTTEST", text(R.id.statusText));
        run(200);
        // One start has been counted, so bit 0 of the count darkens column 7 of row 1; column 7 of
        // row 0 (Right) stays light.
        assertTrue(dark(7, 1));
        assertFalse(dark(7, 0));

        // A 256-byte file is refused with a status message, while the ROM already loaded keeps
        // running.
        open(new byte[0x100]);
        assertEquals("ROM-Fehler: Datei ist zu klein für eine Game-Boy-ROM.", text(R.id.statusText));
        assertTrue(text(R.id.runtimeStatus).startsWith("Läuft"));
        click(R.id.openRomButton);
        // A cancelled picker and a night-mode configuration change both keep the same activity and
        // the loaded ROM, as the info dialog's title shows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        assertEquals(activity, controller.configurationChange(night).get());
        click(R.id.infoButton);
        assertTrue(dialog().startsWith("Titel: ACTTEST\n"));
    }

    @Test
    public void runPauseShowsSpeedAndPauseStopsFrames() throws Exception {
        open(rom("ACTTEST", PROGRAM));
        run(2100);
        String status = text(R.id.runtimeStatus);
        // After about two seconds the status shows the measured frame rate: 59 or 60 with one
        // decimal, the separator depending on the locale.
        assertTrue(status, status.matches("Läuft: (59|60)[.,]\\d FPS"));
        click(R.id.runPauseButton);
        assertEquals("Pausiert", text(R.id.runtimeStatus));
        // The key stays held across the pause, but no frame shows it until running resumes.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        run(200);
        assertFalse(dark(7, 0));
        // A lifecycle pause and resume keep the user's pause in force.
        controller.pause().resume();
        assertEquals("Pausiert", text(R.id.runtimeStatus));
        click(R.id.runPauseButton);
        run(100);
        assertTrue(dark(7, 0));
        // A lifecycle pause alone shows Pausiert, and the following resume starts running again.
        controller.pause();
        assertEquals("Pausiert", text(R.id.runtimeStatus));
        controller.resume();
        assertEquals("Läuft", text(R.id.runtimeStatus));
    }

    @Test
    public void touchControlsPressAndRelease() throws Exception {
        open(rom("ACTTEST", PROGRAM));
        View dpad = activity.findViewById(R.id.dpadView);
        // A touch at 90% of the width and 10% of the height lies towards the upper right, so the
        // pad presses Right and Up together.
        touch(R.id.dpadView, MotionEvent.ACTION_DOWN, dpad.getWidth() * .9f, dpad.getHeight() * .1f);
        touch(R.id.aButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(R.id.startButton, MotionEvent.ACTION_DOWN, 1, 1);
        run(100);
        // Right (bit 0) and Up (bit 2) from the diagonal, A (bit 4), Start (bit 7).
        assertTrue(dark(7, 0) && dark(5, 0) && dark(3, 0) && dark(0, 0));
        assertFalse(dark(6, 0) || dark(4, 0) || dark(2, 0) || dark(1, 0));
        // UP on the pad and on Start, and CANCEL on A, all release their buttons.
        touch(R.id.dpadView, MotionEvent.ACTION_UP, 0, 0);
        touch(R.id.aButton, MotionEvent.ACTION_CANCEL, 1, 1);
        touch(R.id.startButton, MotionEvent.ACTION_UP, 1, 1);
        run(100);
        assertFalse(dark(7, 0) || dark(5, 0) || dark(3, 0) || dark(0, 0));
    }

    @Test
    public void gamepadKeysAndStatus() throws Exception {
        // With no game loaded, the key event is not consumed.
        assertFalse("keys pass through without a game", activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        // The input service announces device 7, as when a gamepad connects.
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance");
        // Makes the input service report device 7 as changed, then registers its description with
        // the shadow InputManager; once the looper runs, the status label names the pad.
        ReflectionHelpers.callInstanceMethod(global, "onInputDevicesChanged", ClassParameter.from(int[].class, new int[] {7, 0}));
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(7)
                .setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        run(0);
        assertEquals("Gamepad: Pad", text(R.id.gamepadStatus));

        open(rom("ACTTEST", PROGRAM));
        // B is bit 5 and Down is bit 3, shown in columns 2 and 4; releasing B clears only its own
        // column.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        run(100);
        assertTrue(dark(2, 0) && dark(4, 0));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
        run(100);
        assertFalse(dark(2, 0));
        assertTrue(dark(4, 0));
    }

    @Test
    public void resetRestartsTheGame() throws Exception {
        // Reset without a ROM leaves the status unchanged.
        click(R.id.resetButton);
        assertEquals("Keine ROM geladen.", text(R.id.statusText));
        open(rom("ACTTEST", PROGRAM));
        run(100);
        click(R.id.resetButton);
        assertEquals("Reset ausgeführt.", text(R.id.statusText));
        run(100);
        // The start counter in SRAM survives the reset and counts the second start.
        assertTrue(dark(6, 1));
        assertFalse(dark(7, 1));
    }

    @Test
    public void saveStateLoadsBackAndRefusesAnotherRomsState() throws Exception {
        // Saving without a ROM only reports that none is loaded.
        click(R.id.saveStateButton);
        assertEquals("Keine ROM geladen.", text(R.id.statusText));
        byte[] first = rom("ACTTEST", PROGRAM);
        open(first);
        click(R.id.loadStateButton);
        assertEquals("Kein State für diese ROM gespeichert.", text(R.id.statusText));
        run(100);
        click(R.id.saveStateButton);
        assertEquals("State gespeichert.", text(R.id.statusText));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        run(100);
        assertTrue(dark(7, 0));
        // Loading restores the state saved before Right was pressed and shows that frame at once,
        // without the looper running.
        click(R.id.loadStateButton);
        assertEquals("State geladen.", text(R.id.statusText));
        assertFalse(dark(7, 0));

        byte[] second = rom("OTHER", PROGRAM);
        File dir = activity.getFilesDir();
        // The copied file sits under the second ROM's key, so its name matches, yet loading
        // refuses it: the saved state itself identifies the ROM it came from.
        Files.copy(new File(dir, key(first) + ".state").toPath(), new File(dir, key(second) + ".state").toPath());
        open(second);
        click(R.id.loadStateButton);
        assertEquals("State-Fehler: Save State gehört zu einer anderen ROM.", text(R.id.statusText));
    }

    /**
     * State and battery files in the files directory are named after GameBoy's state key for the
     * ROM bytes.
     */
    private static String key(byte[] rom) {
        return new GameBoy(rom).getStateKey();
    }

    @Test
    public void batteryRamSurvivesANewStart() throws Exception {
        byte[] data = rom("ACTTEST", PROGRAM);
        File sav = new File(activity.getFilesDir(), key(data) + ".sav");
        // Three bytes do not fit the 8 KiB that RAM code 0x02 declares; the ROM still loads and
        // starts with a fresh count of 1.
        Files.write(sav.toPath(), new byte[3]);
        open(data);
        assertEquals("ROM geladen: ACTTEST – Batteriespeicher nicht geladen: Battery-SRAM hat eine falsche Größe.", text(R.id.statusText));
        run(100);
        assertTrue(dark(7, 1));
        // Destroying the activity writes the battery RAM to the file, now 8192 bytes long.
        controller.pause().stop().destroy();
        assertEquals(8192, sav.length());

        // A new activity loads that file without complaint, and the stored count plus this start
        // makes 2.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        open(data);
        assertEquals("ROM geladen: ACTTEST", text(R.id.statusText));
        run(100);
        assertTrue(dark(6, 1));
        assertFalse(dark(7, 1));
    }

    @Test
    public void diagnoseShowsSelfTestAndRomVerdict() throws Exception {
        // The self-test runs without a ROM. With one loaded, the report adds a test run whose
        // serial output is the text the ROM sends from 0x200. Emulation keeps running afterwards.
        click(R.id.diagnoseButton);
        assertTrue(dialog().contains("Ergebnis: 11/11 interne Checks bestanden."));
        open(rom("ACTTEST", PROGRAM));
        click(R.id.diagnoseButton);
        assertTrue(dialog().contains("ROM-Testlauf:"));
        assertTrue(dialog().contains("Test-ROM Serial:\nPassed"));
        assertTrue(text(R.id.runtimeStatus).startsWith("Läuft"));
    }

    @Test
    public void fullViewStretchesThePicture() throws Exception {
        open(rom("ACTTEST", PROGRAM));
        run(100);
        int middle = activity.findViewById(R.id.screen).getHeight() / 2;
        // In 10:9 mode the picture is centred, so at this view size the pixel one in from the left
        // edge at mid-height is black border; in stretched view it is picture.
        assertEquals(Color.BLACK, drawScreen().getPixel(1, middle));
        click(R.id.fullscreenButton);
        assertEquals("Ansicht: Vollbild (gestreckt)", text(R.id.statusText));
        assertNotEquals(Color.BLACK, drawScreen().getPixel(1, middle));
        click(R.id.fullscreenButton);
        assertEquals("Ansicht: Originalformat 10:9", text(R.id.statusText));
    }

    @Test
    public void soundIsWrittenUnlessMutedAndFollowsTheVolume() throws Exception {
        List<byte[]> written = new ArrayList<>();
        AudioTrack[] track = new AudioTrack[1];
        // Checks each write's format and keeps the track and the data; any nonzero byte counts as
        // sound from the ROM's tone.
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> {
            assertEquals(GameBoy.AUDIO_SAMPLE_RATE, format.getSampleRate());
            assertEquals(2, format.getChannelCount());
            track[0] = t;
            written.add(bytes);
        });
        open(rom("ACTTEST", PROGRAM));
        run(200);
        boolean sound = false;
        for (byte[] bytes : written) for (byte b : bytes) sound |= b != 0;
        assertTrue(sound);

        ((SeekBar) activity.findViewById(R.id.volumeSeek)).setProgress(30);
        assertEquals("Lautstärke: 30 %", text(R.id.volumeLabel));
        // Volume 30 sets the track's left volume to 0.3.
        assertEquals(.3f, (float) ReflectionHelpers.getField(track[0], "mLeftVolume"), 1e-6);

        // While muted nothing is written to the track; the button text names the current state.
        click(R.id.muteButton);
        assertEquals("Ton aus", text(R.id.muteButton));
        written.clear();
        run(200);
        assertTrue(written.isEmpty());
        click(R.id.muteButton);
        assertEquals("Ton an", text(R.id.muteButton));
        run(100);
        assertFalse(written.isEmpty());
    }

    @Test
    public void cpuErrorStopsTheRunWithSnapshot() throws Exception {
        // The ROM holds only D3, an undefined opcode, at 0x150, where the entry jump lands. The
        // run stops and pauses, and the error dialog opens with the Befehle line.
        open(rom("BAD", "D3"));
        run(100);
        assertEquals("Unbekannter Opcode 0xD3 bei 0x0150", text(R.id.statusText));
        assertEquals("Pausiert", text(R.id.runtimeStatus));
        assertTrue(dialog().contains("Unbekannter Opcode 0xD3 bei 0x0150"));
        assertTrue(dialog().startsWith("Befehle: "));
    }
}
