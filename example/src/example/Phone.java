/*
 * Acts as the device and its surroundings through Robolectric shadows, turning script lines into
 * the events plugins see. These are Bluetooth state broadcasts, scan results, GATT connections and
 * notifications, permission answers, media sources and store rows, visualizer captures and
 * microphone samples. Per-address peripheral state, made up of devices, services and signal
 * strengths, is read by later connections. Per-AudioRecord frame counts are advanced by sleep and
 * consumed by reads. Most actions end with Dart.idle so main-thread replies reach Dart at once.
 * The audio plugins' private fields are read by reflection.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.FlutterMain;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the phone does, through Robolectric's shadows: its Bluetooth adapter and the peripherals
 * around it, the user's answers to permission requests, its media, microphone and clock.
 */
public final class Phone {
    /** The Client Characteristic Configuration descriptor of characteristics that notify. */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app;
    private final ActivityPluginBinding activityBinding;
    /**
     * Read by reflection for its players field in visualizer.
     */
    private final Object players;
    /**
     * Read by reflection for its recorders field in sleep.
     */
    private final Object recorders;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One device per address, made by its first advertise. rssi, connection and notify find GATT
     * clients through it, so connection and notify need the address advertised first.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Read by advertise and by each new GATT client, so a service added after a client exists is
     * not discovered by that client.
     */
    private final Map<String, List<BluetoothGattService>> services = new HashMap<>();
    private final Map<String, Integer> rssis = new HashMap<>();
    /**
     * Frames recorded so far per AudioRecord. Only sleep advances it.
     */
    private final Map<AudioRecord, Long> framesHeard = new HashMap<>();
    /**
     * Frames already handed out per AudioRecord. A read gets at most the difference from
     * framesHeard.
     */
    private final Map<AudioRecord, Long> framesRead = new HashMap<>();
    private final MediaStoreProvider mediaStore;
    /**
     * Remembered so that a later permission line does not answer the same request a second time.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** players and recorders are the audio plugins, whose players and recorders the phone plays to. */
    public Phone(Application app, ActivityPluginBinding activityBinding, Object players, Object recorders) {
        this.app = app;
        this.activityBinding = activityBinding;
        this.players = players;
        this.recorders = recorders;
        // Registers the provider under the media store authority, so resolver calls on MediaStore
        // URIs reach it, and runs its onCreate.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Installs a silent source at once, so a recorder that reads before any microphone line
        // gets zeros.
        microphone(0, 0);
    }

    /** The user turns Bluetooth on or off, and the system broadcasts the new state. */
    public void adapter(boolean on) {
        shadowOf(adapter).setEnabled(on);
        // The shadow changes isEnabled immediately. The broadcast carries the new state to
        // receivers, and idle runs its delivery and what they post.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Dart.idle();
    }

    /** The radio batches scan results, or not: scans with a report delay then get theirs in batches. */
    public void batching(boolean on) {
        ((PhoneBluetoothAdapter) Shadow.extract(adapter)).batching = on;
    }

    /** The permission is granted or denied, answering the activity's pending request for it. */
    public void permission(String permission, boolean granted) {
        // A bare name gets the platform prefix, so BLUETOOTH_SCAN becomes
        // android.permission.BLUETOOTH_SCAN. Names with a dot stay as given.
        String name = permission.contains(".") ? permission : "android.permission." + permission;
        if (granted) {
            shadowOf(app).grantPermissions(name);
        } else {
            shadowOf(app).denyPermissions(name);
        }
        // Only the activity's most recent request can be answered. An earlier one still pending
        // never gets a result.
        ShadowActivity.PermissionsRequest request = shadowOf(activityBinding.getActivity()).getLastRequestedPermission();
        // Answered once, by the first line naming any of its permissions. The results report every
        // permission in it as granted or denied right now, so one asked for but never named is
        // reported in whatever state it had.
        if (request != null && request != answered && List.of(request.requestedPermissions).contains(name)) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
            }
            // Passes the result through the binding to the plugin listeners, the same way the
            // activity delivers its own results.
            activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Dart.idle();
    }

    /**
     * A peripheral advertises its name, the services given for it so far and manufacturer data
     * under the given id; the scans whose filters match it receive it, in a batch where they
     * have a report delay.
     */
    public void advertise(String address, String name, int rssi, int manufacturerId, byte[] data) {
        BluetoothDevice device = devices.computeIfAbsent(address, this::peripheral);
        shadowOf(device).setName(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising field is a length byte counting the type byte and data, then the type.
        // A name of 4 characters writes 5, the type, then its bytes.
        record.write(name.length() + 1);
        record.write(0x09);
        record.writeBytes(name.getBytes());
        for (BluetoothGattService service : services.getOrDefault(address, List.of())) {
            // A complete list of one 128-bit service UUID, least significant byte first.
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
            record.write(17);
            record.write(0x07);
            record.writeBytes(uuid.array());
        }
        // The length covers the type, two id bytes and the data, hence data plus 3. The id goes
        // low byte first, so 0x1234 writes 0x34 then 0x12.
        record.write(data.length + 3);
        record.write(0xff);
        record.write(manufacturerId & 0xff);
        record.write(manufacturerId >> 8);
        record.writeBytes(data);
        // ScanRecord offers no public way to build one from bytes, so its static parser is called
        // by reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record.toByteArray()));
        ScanResult result = new ScanResult(device, scanRecord, rssi, System.nanoTime());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            // A scan with no filters takes every advertisement. Otherwise one matching filter is
            // enough.
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result))) {
                // A report delay above zero means the scan asked for batches, so the result
                // arrives as a one-item batch.
                if (scan.scanSettings() != null && scan.scanSettings().getReportDelayMillis() > 0) {
                    scan.scanCallback().onBatchScanResults(List.of(result));
                } else {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        Dart.idle();
    }

    private BluetoothDevice peripheral(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A new GATT client finds the peripheral's services as they stand then.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : services.getOrDefault(address, List.of())) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
            shadow.setRssi(rssis.getOrDefault(address, 0));
        });
        return device;
    }

    /** The peripheral's GATT server offers a service with characteristics of the given properties. */
    public void service(String address, String serviceUuid, Map<String, Integer> characteristics) {
        // Both UUIDs must be full UUID strings, or UUID.fromString throws.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristics.forEach((uuid, properties) -> {
            // Only properties are set; permissions are 0.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                // Notifying characteristics get the configuration descriptor, so a client can
                // write it to turn notifications on.
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        });
        // Another service line for the same address adds a service and replaces nothing.
        services.computeIfAbsent(address, key -> new ArrayList<>()).add(service);
    }

    /** The peripheral's signal strength, as a GATT client reads it. */
    public void rssi(String address, int rssi) {
        // Kept for clients created later and also applied at once to the newest existing client.
        rssis.put(address, rssi);
        BluetoothGatt gatt = gatt(address);
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** The peripheral answers the pending connection: status 0 accepts it, others refuse it. */
    public void connection(String address, int status) {
        // Uses the newest client of the address. The success branch needs one, since it
        // dereferences the result.
        BluetoothGatt gatt = gatt(address);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            shadowOf(gatt).notifyConnection(address);
        } else {
            // A refusal goes through the device's shadow as a change to disconnected carrying that
            // status, so the client sees the failure code.
            shadowOf(devices.get(address)).simulateGattConnectionChange(status, BluetoothGatt.STATE_DISCONNECTED);
        }
        Dart.idle();
    }

    /** The peripheral notifies a new value of a characteristic. */
    public void notify(String address, String serviceUuid, String characteristicUuid, byte[] value) {
        BluetoothGatt gatt = gatt(address);
        // getService returns null until the client has discovered services, so a notify must
        // follow discovery and name a characteristic of that service.
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(serviceUuid))
                .getCharacteristic(UUID.fromString(characteristicUuid));
        // The value is set on the characteristic too, for code that reads getValue rather than the
        // callback argument.
        characteristic.setValue(value);
        // The callback is the one the plugin passed when it connected.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        Dart.idle();
    }

    private BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = devices.containsKey(address) ? shadowOf(devices.get(address)).getBluetoothGatts() : List.of();
        // The newest client is the last in the list, so after a reconnect the new client takes
        // over.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** An audio source (a URI or a file path) of the given length; errorAt >= 0 fails playback there. */
    public void audio(String source, int durationMillis, int errorAt) {
        // A source containing a colon is parsed as a URI and anything else as a file path. The
        // media info applies only when the player later sets an equal data source.
        playable(source.contains(":") ? DataSource.toDataSource(app, Uri.parse(source)) : DataSource.toDataSource(source), durationMillis, errorAt);
    }

    /**
     * A Flutter asset of the app at path: a few placeholder bytes that the media player plays for
     * the given length; errorAt >= 0 fails playback there.
     */
    public void asset(String path, int durationMillis, int errorAt) throws IOException {
        // The key is the asset's location under assets/ in the app's package.
        String key = FlutterMain.getLookupKeyForAsset(path);
        // The path's own bytes serve as the file content; the player only needs the media info
        // below.
        byte[] bytes = path.getBytes();
        // An APK that holds the asset alone, stored uncompressed so that the app can open its descriptor.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/" + key);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            // STORED entries need size and CRC before writing. Compressed entries cannot be opened
            // as a descriptor by openFd.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bytes.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(bytes);
        }
        // The method is hidden, so it is called by reflection. It adds the temporary package's
        // assets to the app's asset manager.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        // Each open gives a new descriptor: the media player knows the asset by the file it opens and the offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                return Files.readSymbolicLink(Path.of("/proc/self/fd/" + ReflectionHelpers.getField(descriptor, "fd"))) + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Closing this descriptor is harmless, because the source is keyed by file path and
        // offset, not by the descriptor.
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(key)) {
            playable(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()),
                    durationMillis, errorAt);
        }
    }

    private static void playable(DataSource dataSource, int durationMillis, int errorAt) {
        // Duration in milliseconds with no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
        if (errorAt >= 0) {
            // Schedules the playback error at errorAt milliseconds into the media.
            info.scheduleErrorAtOffset(errorAt, 1, -1004);
        }
        ShadowMediaPlayer.addMediaInfo(dataSource, info);
    }

    /** A track in the phone's media store. */
    public void media(String title, String artist, long durationMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMillis);
        // The resolver routes to MediaStoreProvider, which adds title_key and assigns the row id.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The visualizer of a player, while enabled, captures the FFT of a tone at hertz (full scale), or of silence. */
    public void visualizer(int playerId, int hertz) {
        // The id is the key in the plugin's players SparseArray. An unknown id gives null, and the
        // field read then fails.
        Object player = ReflectionHelpers.<SparseArray<?>>getField(players, "players").get(playerId);
        Visualizer visualizer = ReflectionHelpers.getField(player, "visualizer");
        // The rate is in millihertz, as the hertz * 1000 in the bin formula shows.
        int samplingRate = 44_100_000;
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                return samplingRate;
            }

            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 0);
                // Bin k of n / 2 holds k * rate / n; its real part sits at 2k.
                int bin = (int) Math.round(hertz * 1000.0 * fft.length / samplingRate);
                // Silence, or a tone that rounds to bin 0 or lands at or above n / 2, leaves all
                // zeros.
                if (hertz > 0 && bin > 0 && bin < fft.length / 2) {
                    fft[2 * bin] = 127;
                }
                return 0;
            }
        });
        // Captures only while the plugin has the visualizer enabled; otherwise the new source just
        // waits.
        if (visualizer.getEnabled()) {
            shadowOf(visualizer).triggerDataCapture();
        }
        Dart.idle();
    }

    /**
     * The microphone hears a tone at hertz of the given amplitude (0 to 1), 0 for silence; a read
     * gets at most the frames recorded by then and not yet read.
     */
    public void microphone(int hertz, double amplitude) {
        // Each microphone line replaces the source for all records. Frame counts live in the maps,
        // so a new tone continues from the current frame.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                long frame = framesRead.getOrDefault(record, 0L);
                // The frame count is what fits in size bytes of 16-bit samples across channels,
                // capped by frames heard but not read. Example: size 4096 mono allows 2048; with
                // 1600 heard and 1000 read it gives 600 frames, 1200 bytes.
                int frames = (int) Math.min(size / 2 / record.getChannelCount(), framesHeard.getOrDefault(record, 0L) - frame);
                framesRead.put(record, frame + frames);
                for (int i = 0; i < frames * record.getChannelCount(); i++) {
                    short sample = (short) (amplitude * Short.MAX_VALUE
                            * Math.sin(2 * Math.PI * hertz * (frame + i / record.getChannelCount()) / record.getSampleRate()));
                    // 16-bit PCM, low byte first.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return frames * record.getChannelCount() * 2;
            }
        });
    }

    /**
     * Time passes: the main looper's clock runs on, and each recording AudioRecord posts a
     * position notification for every period of frames recorded, as the platform does.
     */
    public void sleep(long millis) throws InterruptedException {
        SparseArray<?> active = ReflectionHelpers.getField(recorders, "recorders");
        // Only records in the recording state get frames and notifications; the others skip both.
        for (int i = 0; i < active.size(); i++) {
            Object recorder = active.valueAt(i);
            AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                continue;
            }
            // The recorder's thread registers for the notifications once it runs.
            for (int wait = 0; ReflectionHelpers.getField(record, "mEventHandler") == null && wait < 500; wait++) {
                Thread.sleep(10);
            }
            Handler worker = ReflectionHelpers.getField(recorder, "workerHandler");
            int period = ReflectionHelpers.getField(recorder, "framesPerNotification");
            long before = framesHeard.getOrDefault(record, 0L);
            // The frames heard grow by the sample rate's share of millis: 100 ms at 16,000 Hz adds
            // 1,600.
            long after = before + millis * record.getSampleRate() / 1000;
            // One notification for each period boundary crossed. With period 800, before 1,000 and
            // after 2,600, n runs 2 and 3, for frames 1,600 and 2,400.
            for (long n = before / period + 1; n <= after / period; n++) {
                // Raised only to the boundary before posting, so a read made while handling that
                // notification gets frames up to it and no further.
                framesHeard.put(record, n * period);
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(record)),
                        ClassParameter.from(int.class, 3),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
                // The worker's looper handles each notification before the next boundary, so every
                // read sees its own period.
                shadowOf(worker.getLooper()).idle();
            }
            // The frames past the last boundary become readable only now, after the notifications.
            framesHeard.put(record, after);
        }
        // Runs after the recorder work and moves the main clock on, so main-thread tasks falling
        // due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The phone's media store closes its database. */
    public void close() {
        // The provider's database is closed, so later store queries fail.
        mediaStore.shutdown();
    }
}
