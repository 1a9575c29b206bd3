/*
 * Runs a loaded Game Boy ROM inside an Android activity, with every callback and every emulation
 * tick on the main thread. openRom reads a picked document into a new GameBoy, restores its
 * battery RAM and clock files, and starts the run loop. tick re-posts itself through the Handler,
 * emulates as many frames as wall-clock time calls for, copies the picture to the screen view and
 * streams PCM to an AudioTrack. Touch controls, the D-pad view and gamepad keys all become button
 * bits 0 to 7 through press. Battery data and save states live in the app's files directory under
 * the game's state key.
 */
package de.solbero.emulator1908;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MainActivity extends Activity implements InputManager.InputDeviceListener {
    private static final int REQUEST_ROM = 1;
    private static final long CYCLES_PER_SECOND = 4_194_304L;
    /**
     * 154 lines of 456 cycles each, which gives 4194304 / 70224, about 59.73 frames per second.
     */
    private static final long FRAME_CYCLES = 70224L;
    /** A tick that fell further behind drops the rest instead of stalling the main thread. */
    private static final int MAX_FRAMES_PER_TICK = 4;

    /**
     * Bound to the main looper, so tick, input-device callbacks and UI handlers never run
     * concurrently and share fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final int[] frame = new int[160 * 144];
    /**
     * Filled with interleaved stereo samples by drainAudioPcm, so at most 4096 stereo frames go
     * out per tick.
     */
    private final short[] pcm = new short[8192];
    /**
     * Two bytes per short and little-endian 16-bit PCM, sized to hold all of pcm at once.
     */
    private final ByteBuffer pcmBytes = ByteBuffer.allocateDirect(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);

    private GameBoyScreen screen;
    private TextView statusText;
    private TextView runtimeStatus;
    private TextView gamepadStatus;
    private TextView volumeLabel;
    private Button muteButton;
    private InputManager inputManager;
    private AudioTrack audioTrack;

    private GameBoy gameBoy;
    private byte[] romBytes;
    private boolean running;
    /**
     * Set by onPause from running and consumed by onResume, so only a game that was running when
     * the activity left the screen restarts.
     */
    private boolean resumeRunning;
    private boolean stretched;
    private boolean muted;
    private int volume;
    /**
     * Pacing anchor; tick works out the due frame count from the time elapsed since this, and
     * startRun resets it so paused time is never caught up.
     */
    private long runStartMillis;
    private long framesRun;
    /**
     * Start of the current FPS measuring window; fpsFrames counts frames emulated within it.
     */
    private long fpsSinceMillis;
    private int fpsFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        screen = findViewById(R.id.screen);
        statusText = findViewById(R.id.statusText);
        runtimeStatus = findViewById(R.id.runtimeStatus);
        gamepadStatus = findViewById(R.id.gamepadStatus);
        volumeLabel = findViewById(R.id.volumeLabel);
        muteButton = findViewById(R.id.muteButton);

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        ((TextView) findViewById(R.id.versionLabel)).setText(getString(R.string.version, versionName));
        statusText.setText(R.string.no_rom);
        runtimeStatus.setText(R.string.stopped);

        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, handler);
        updateGamepadStatus();

        // Any MIME type may be picked; the chosen URI comes back through onActivityResult under
        // REQUEST_ROM.
        findViewById(R.id.openRomButton).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQUEST_ROM));
        findViewById(R.id.runPauseButton).setOnClickListener(v -> {
            if (requireRom()) {
                if (running) pauseRun(); else startRun();
            }
        });
        findViewById(R.id.resetButton).setOnClickListener(v -> {
            if (requireRom()) {
                gameBoy.reset();
                statusText.setText(R.string.reset_done);
            }
        });
        findViewById(R.id.infoButton).setOnClickListener(v -> {
            if (requireRom()) showDialog(getString(R.string.info), gameBoy.cartridgeInfo());
        });
        findViewById(R.id.diagnoseButton).setOnClickListener(v -> diagnose());
        findViewById(R.id.fullscreenButton).setOnClickListener(v -> {
            stretched = !stretched;
            screen.setStretchToFill(stretched);
            statusText.setText(stretched ? R.string.view_stretched : R.string.view_normal);
        });
        findViewById(R.id.saveStateButton).setOnClickListener(v -> saveState());
        findViewById(R.id.loadStateButton).setOnClickListener(v -> loadState());
        muteButton.setOnClickListener(v -> {
            muted = !muted;
            muteButton.setText(muted ? R.string.sound_off : R.string.sound_on);
            if (muted && gameBoy != null) gameBoy.clearAudioPcm();
        });
        SeekBar volumeSeek = findViewById(R.id.volumeSeek);
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                setVolume(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Applies the seek bar's initial position, so the label and the gain for a later
        // AudioTrack match it before the user moves it.
        setVolume(volumeSeek.getProgress());

        ((DPadView) findViewById(R.id.dpadView)).setListener((up, down, left, right) -> {
            // Bits follow keyBit: 0 right, 1 left, 2 up, 3 down. All four directions are sent on
            // each callback, so a released direction is cleared.
            press(2, up);
            press(3, down);
            press(1, left);
            press(0, right);
        });
        // A, B, Select and Start map to bits 4 to 7.
        holdButton(R.id.aButton, 4);
        holdButton(R.id.bButton, 5);
        holdButton(R.id.selectButton, 6);
        holdButton(R.id.startButton, 7);
    }

    private void holdButton(int id, int bit) {
        findViewById(id).setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) press(bit, true);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) press(bit, false);
            // Not consumed, so the button still shows its pressed state.
            return false;
        });
    }

    private void press(int bit, boolean pressed) {
        // Input arriving before a ROM is loaded is dropped.
        if (gameBoy != null) gameBoy.setButton(bit, pressed);
    }

    /**
     * Returns false, and shows the no-ROM message, when no game is loaded.
     */
    private boolean requireRom() {
        if (gameBoy == null) statusText.setText(R.string.no_rom);
        return gameBoy != null;
    }

    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ROM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openRom(data.getData());
        }
    }

    private void openRom(Uri uri) {
        GameBoy next;
        byte[] bytes;
        // The new machine is built before the current one is touched, so a read or cartridge error
        // leaves the running game as it was.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(uri.toString());
            bytes = readAll(in);
            next = new GameBoy(bytes);
        } catch (IOException | RuntimeException e) {
            statusText.setText(getString(R.string.rom_error, e.getMessage()));
            return;
        }
        // Pausing and saving battery data must come before gameBoy is replaced, because saveFile
        // names the files from the current machine's state key.
        pauseRun();
        saveBattery();
        gameBoy = next;
        romBytes = bytes;
        String info = gameBoy.cartridgeInfo();
        // The first line of the info is "Titel: <title>".
        String status = getString(R.string.rom_loaded, info.substring("Titel: ".length(), info.indexOf('\n')));
        try {
            File sav = saveFile(".sav");
            // Missing battery files are skipped. A read error only extends the status text, and
            // the game still starts.
            if (gameBoy.hasBatteryBackedRam() && sav.exists()) gameBoy.loadBatteryRam(readFile(sav));
            File rtc = saveFile(".rtc");
            if (gameBoy.hasBatteryBackedRtc() && rtc.exists()) gameBoy.loadBatteryRtc(readFile(rtc));
        } catch (IOException e) {
            status += " – " + getString(R.string.battery_error, e.getMessage());
        }
        statusText.setText(status);
        startRun();
    }

    private File saveFile(String suffix) {
        // Each game gets its own .sav, .rtc and .state files; gameBoy must already be set.
        return new File(getFilesDir(), gameBoy.getStateKey() + suffix);
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    /**
     * Copies in 16 KiB chunks into a growing buffer and stops at the first read that returns no
     * bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // FileOutputStream truncates any existing file, so each save replaces the previous one
        // whole.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private void saveBattery() {
        if (gameBoy == null || !gameBoy.hasPersistentCartridgeData()) return;
        try {
            if (gameBoy.hasBatteryBackedRam()) writeFile(saveFile(".sav"), gameBoy.copyBatteryRam());
            if (gameBoy.hasBatteryBackedRtc()) writeFile(saveFile(".rtc"), gameBoy.copyBatteryRtc());
        } catch (IOException e) {
            statusText.setText(getString(R.string.state_error, e.getMessage()));
        }
    }

    private void saveState() {
        if (!requireRom()) return;
        // Closing the buffered stream when the try block ends flushes it; an error during that
        // close also lands in the catch.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile(".state")))) {
            gameBoy.saveState(out);
            statusText.setText(R.string.state_saved);
        } catch (IOException e) {
            statusText.setText(getString(R.string.state_error, e.getMessage()));
        }
    }

    private void loadState() {
        if (!requireRom()) return;
        File file = saveFile(".state");
        if (!file.exists()) {
            statusText.setText(R.string.state_missing);
            return;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            gameBoy.loadState(in);
            // Shows the restored picture at once, even while paused.
            showFrame();
            statusText.setText(R.string.state_loaded);
        } catch (IOException e) {
            statusText.setText(getString(R.string.state_error, e.getMessage()));
        }
    }

    private void diagnose() {
        // Pauses so the game in play does not advance while the test runs; the earlier run state
        // is restored afterwards.
        boolean wasRunning = running;
        pauseRun();
        String text = GameBoy.internalDiagnostics();
        if (romBytes != null) {
            // A fresh machine runs the ROM, so the game in play is left where it was.
            text += "\n\n" + getString(R.string.rom_test) + "\n"
                    + new GameBoy(romBytes).runTestBudget(60L * CYCLES_PER_SECOND).text();
        }
        showDialog(getString(R.string.diagnose), text);
        // The dialog does not block, so a game that was running resumes while it is still open.
        if (wasRunning) startRun();
    }

    private void startRun() {
        // running is only ever set here, and only with a machine present, so pauseRun can rely on
        // gameBoy being non-null.
        if (gameBoy == null) return;
        running = true;
        runStartMillis = SystemClock.uptimeMillis();
        fpsSinceMillis = runStartMillis;
        framesRun = 0;
        fpsFrames = 0;
        runtimeStatus.setText(R.string.running);
        // Drops samples produced before this run so stale audio is not played.
        gameBoy.clearAudioPcm();
        // Created lazily because onPause releases it; each new track picks up the stored volume.
        if (audioTrack == null) {
            int rate = GameBoy.AUDIO_SAMPLE_RATE;
            int minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, rate / 5 * 4), AudioTrack.MODE_STREAM);
            audioTrack.setVolume(volume / 100f);
            audioTrack.play();
        }
        // Removing first keeps at most one tick queued, even when startRun is called while already
        // running.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void pauseRun() {
        // Repeated calls do nothing, so lifecycle and load paths can call this without checking.
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        runtimeStatus.setText(R.string.paused);
        gameBoy.clearAudioPcm();
    }

    private void tick() {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        // Frames due since the run started at 4,194,304 cycles per second, counting the current one.
        long due = (now - runStartMillis) * CYCLES_PER_SECOND / (1000L * FRAME_CYCLES) + 1;
        // Falling far behind skips frames instead of emulating them: with due 100 and framesRun
        // 50, framesRun jumps to 96 and only 4 frames run.
        if (due - framesRun > MAX_FRAMES_PER_TICK) framesRun = due - MAX_FRAMES_PER_TICK;
        while (framesRun < due) {
            // Every step takes at least 4 cycles, so this limit bounds a frame even with the LCD off.
            if (!gameBoy.runFrameFast(FRAME_CYCLES / 4) && !gameBoy.getLastError().isEmpty()) {
                cpuError();
                return;
            }
            framesRun++;
            fpsFrames++;
        }
        showFrame();
        writeAudio();
        // Updates the FPS text about once a second; e.g. 60 frames over 1004 ms shows about 59.8.
        if (now - fpsSinceMillis >= 1000L) {
            runtimeStatus.setText(getString(R.string.running_fps, fpsFrames * 1000f / (now - fpsSinceMillis)));
            fpsSinceMillis = now;
            fpsFrames = 0;
        }
        // Rounded-up time in ms at which frame framesRun + 1 begins. For example, framesRun 1
        // gives ceil(140448000 / 4194304) = 34, when the due count at 34 ms is 3.
        long next = runStartMillis + ((framesRun + 1) * FRAME_CYCLES * 1000L + CYCLES_PER_SECOND - 1) / CYCLES_PER_SECOND;
        // postAtTime uses the same uptime clock as runStartMillis; the 1 ms floor keeps the next
        // tick in the future.
        handler.postAtTime(tick, Math.max(next, now + 1));
    }

    private void showFrame() {
        // The machine's picture is copied into this activity's buffer before the view receives it.
        gameBoy.copyFrameInto(frame);
        screen.setFrame(frame);
    }

    private void cpuError() {
        // Pausing first stops the tick loop, so the failed state shown in the dialog stays put.
        pauseRun();
        showFrame();
        statusText.setText(gameBoy.getLastError());
        showDialog(getString(R.string.cpu_error), gameBoy.snapshotDiagnostic(false).text());
    }

    private void writeAudio() {
        // Samples are still drained while silent, so they do not pile up and play in a burst on
        // unmute.
        if (muted || audioTrack == null) {
            gameBoy.clearAudioPcm();
            return;
        }
        int count = gameBoy.drainAudioPcm(pcm, pcm.length);
        if (count > 0) {
            // Resets the position so the short view and the write both start at byte 0; count is
            // in shorts, hence count * 2 bytes.
            pcmBytes.clear();
            pcmBytes.asShortBuffer().put(pcm, 0, count);
            // Non-blocking, so the main thread never waits; samples that do not fit are not kept.
            audioTrack.write(pcmBytes, count * 2, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    private void setVolume(int percent) {
        // Stored even without a track, so a track created later starts at this gain.
        volume = percent;
        volumeLabel.setText(getString(R.string.volume, percent));
        if (audioTrack != null) audioTrack.setVolume(percent / 100f);
    }

    private void releaseAudio() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int bit = keyBit(event.getKeyCode());
        // Mapped keys are consumed only while a game is loaded; other keys, or any key without a
        // game, go to normal handling.
        if (bit >= 0 && gameBoy != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) press(bit, true);
            if (event.getAction() == KeyEvent.ACTION_UP) press(bit, false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1;
            case KeyEvent.KEYCODE_DPAD_UP: return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 3;
            case KeyEvent.KEYCODE_BUTTON_A: return 4;
            case KeyEvent.KEYCODE_BUTTON_B: return 5;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 6;
            case KeyEvent.KEYCODE_BUTTON_START: return 7;
            default: return -1;
        }
    }

    private void updateGamepadStatus() {
        // Shows the first device that reports a gamepad or joystick source, otherwise the none
        // message.
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            int gamepad = InputDevice.SOURCE_GAMEPAD;
            int joystick = InputDevice.SOURCE_JOYSTICK;
            if (device != null && ((device.getSources() & gamepad) == gamepad
                    || (device.getSources() & joystick) == joystick)) {
                gamepadStatus.setText(getString(R.string.gamepad_name, device.getName()));
                return;
            }
        }
        gamepadStatus.setText(R.string.gamepad_none);
    }

    @Override public void onInputDeviceAdded(int deviceId) { updateGamepadStatus(); }
    @Override public void onInputDeviceRemoved(int deviceId) { updateGamepadStatus(); }
    @Override public void onInputDeviceChanged(int deviceId) { updateGamepadStatus(); }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeRunning) startRun();
        resumeRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must be read before pauseRun clears running.
        resumeRunning = running;
        pauseRun();
        saveBattery();
        // Releasing the track here is why startRun builds a new one on resume.
        releaseAudio();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so it cannot run after destruction.
        handler.removeCallbacks(tick);
        releaseAudio();
        inputManager.unregisterInputDeviceListener(this);
    }
}
