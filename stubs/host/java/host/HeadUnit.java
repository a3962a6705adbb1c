/*
 * The start: plays the system server's and the shell's part for the head unit's services under
 * Robolectric. It lays out the host, starts each service and runs its boot phases, then runs each
 * line of the system property "cmd" (lines separated by ';') as a person would at the car's shell.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.car.Car;
import android.car.hardware.CarPropertyValue;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioPlaybackConfiguration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.server.SystemService;
import com.android.server.SystemServiceManager;
import com.android.server.utils.TimingsTraceAndSlog;

import com.drarilix.am.OemActivityManagerService;
import com.drarilix.audio.OemAudioService;
import com.drarilix.camera.DrarilixCameraService;
import com.drarilix.location.DrarilixLocationService;
import com.drarilix.log.DrarilixLogService;
import com.drarilix.power.DrarilixPowerManagerService;
import com.drarilix.testautomation.TestAutomationService;
import com.drarilix.time.OemTimeService;
import com.drarilix.variant.DrarilixVariantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class HeadUnit {
    /** The service classes, in the order the system server starts them. */
    static final List<Class<? extends SystemService>> SERVICES = List.of(
            TestAutomationService.class,
            DrarilixVariantService.class,
            DrarilixLogService.class,
            DrarilixPowerManagerService.class,
            OemTimeService.class,
            OemAudioService.Lifecycle.class,
            DrarilixLocationService.class,
            DrarilixCameraService.class,
            OemActivityManagerService.class);

    static final List<String> FEATURES = List.of(
            "android.hardware.type.automotive",
            "com.drarilix.testautomation",
            "com.drarilix.variant",
            "com.drarilix.log",
            "com.drarilix.power",
            "com.drarilix.time",
            "com.drarilix.audio",
            "com.drarilix.location",
            "com.drarilix.camera",
            "com.drarilix.am");

    /** Classes whose static fields hold what one process caches: a boot starts them afresh. */
    static final List<Class<?>> PROCESS_SINGLETONS = List.of(
            com.drarilix.audio.OemAudioSettingManager.class,
            drarilix.testautomation.TestAutomationManager.class,
            drarilix.variant.VariantManager.class,
            drarilix.log.DrarilixLogManager.class,
            drarilix.power.DrarilixPowerManager.class,
            drarilix.camera.DrarilixCameraManager.class,
            drarilix.location.DrarilixLocationManager.class);

    /** The car's writable folders; a fresh boot starts with them empty. */
    static final List<String> DATA_FOLDERS = List.of(
            "/data/misc/variants",
            "/mnt/oem/oem_data",
            "/mnt/oem/log",
            "/mnt/oem/log/systemErrorLog/systemlog/main_system",
            "/mnt/oem/log/systemErrorLog/systemlog/micom");

    private static final StringBuffer sOutput = new StringBuffer();
    private static TestAutomationDaemon sTestAutomationDaemon;
    private static Micom sMicom;
    private static ActivityStatus sActivityStatus;
    private static Gnss sGnss;
    private static CarService sCarService;
    private static KeySource sKeySource;

    /** What the start and the stand-ins printed since the last boot. */
    public static String output() {
        return sOutput.toString();
    }

    static void println(String line) {
        System.out.println(line);
        sOutput.append(line).append('\n');
    }

    /** A first boot: the car's writable folders start empty. */
    public static Context boot() throws Exception {
        return boot(false, List.of());
    }

    /** A first boot of a car that lacks the named devices. */
    public static Context bootWithout(String... devices) throws Exception {
        return boot(false, List.of(devices));
    }

    /** A boot that finds /data and /mnt as the last one left them, as the car does. */
    public static Context reboot() throws Exception {
        return boot(true, List.of());
    }

    /** Boot steps 1 and 2: the host, then each service started and taken through its boot phases. */
    private static Context boot(boolean keepData, List<String> absent) throws Exception {
        sOutput.setLength(0);
        ShadowHostServiceManager.reset();
        ShadowHostAudioManager.reset();
        ShadowBuild.setType("userdebug");
        layOutDevice(keepData);
        // Properties given to the start as -Dpersist.…=…, as the car keeps them across boots.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("persist.")) {
                SystemProperties.set(name, System.getProperty(name));
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        for (String feature : FEATURES) {
            shadowOf(context.getPackageManager()).setSystemFeature(feature, true);
        }
        // What the system server holds
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Car.PERMISSION_CAR_POWER, Car.PERMISSION_READ_CAR_POWER_POLICY,
                Car.PERMISSION_CONTROL_CAR_POWER_POLICY, Manifest.permission.DUMP,
                Car.PERMISSION_CAR_CONTROL_AUDIO_VOLUME);
        for (Class<?> singleton : PROCESS_SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        sTestAutomationDaemon = new TestAutomationDaemon();
        sMicom = new Micom();
        sActivityStatus = new ActivityStatus(context);
        sGnss = new Gnss();
        sCarService = new CarService(context);
        sKeySource = new KeySource();
        Map<String, IBinder> devices = Map.of(
                "netd", new Netd().asBinder(),
                "vendor.mobis.testautomation.ITestAutomationDaemon/default", sTestAutomationDaemon,
                "vendor.mobis.hardware.interfaces.automotive.micomcommunication.IMicomCommunication/default",
                sMicom,
                "activity_status", sActivityStatus,
                "android.hardware.gnss.IGnss/default", sGnss.hal(),
                "car_service", sCarService.asBinder(),
                "vendor.mobis.powerhal.IPowerHal/default", new PowerHal(),
                "vendor.mobis.audiohal.IAudioHal/default", new AudioHal(),
                "mobiskey", sKeySource,
                "time_detector", new TimeDetectorService().asBinder());
        devices.forEach((name, binder) -> {
            if (!absent.contains(name)) {
                ServiceManager.addService(name, binder);
            }
        });

        SystemServiceManager systemServiceManager = new SystemServiceManager(context);
        for (Class<? extends SystemService> service : SERVICES) {
            systemServiceManager.startService(service);
            idle();
        }
        // Only phases 500, 600 and 1000 run here, while the system server also takes its services
        // through 100, 480, 520 and 550, so an onBootPhase that acts on one of those phases never
        // acts.
        for (int phase : new int[] {500, 600, 1000}) {
            systemServiceManager.startBootPhase(new TimingsTraceAndSlog(), phase);
            idle();
        }
        // No user is started here, so no service gets onUserStarting or onUserUnlocking, unlike
        // the system server, which starts the system user during boot.
        return context;
    }

    /** Boot step 3: one shell line. Returns what it printed. */
    public static String run(String line) throws Exception {
        int start = sOutput.length();
        println("$ " + line);
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "cmd":
                shell(args[0], Arrays.copyOfRange(args, 1, args.length));
                break;
            case "dumpsys":
                dumpsys(args[0], Arrays.copyOfRange(args, 1, args.length));
                break;
            case "am":
                broadcast(args);
                break;
            case "setprop":
                // A single argument sets the property to empty here, unlike the car's setprop,
                // which refuses anything but a name and a value.
                SystemProperties.set(args[0], args.length > 1 ? args[1] : "");
                break;
            case "getprop":
                // Without a name this throws, unlike getprop, which lists every property.
                println(SystemProperties.get(args[0]));
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args[0])));
                break;
            case "ta":
                sTestAutomationDaemon.fromTester(HexFormat.of().parseHex(args[0]));
                break;
            case "activity":
                sActivityStatus.report(args[0], args[1], args[2],
                        args.length > 3 ? Integer.parseInt(args[3]) : 0);
                break;
            case "gps": {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(args[0]));
                fix.setLongitude(Double.parseDouble(args[1]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                fix.setAccuracy(5);
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                        .simulateLocation(fix);
                break;
            }
            case "car":
                if (args[0].equals("power")) {
                    sCarService.mPower.changeState(args[1]);
                } else {
                    sCarService.mProperties.change(new CarPropertyValue<>(
                            Integer.decode(args[1]), 0, Integer.decode(args[2])));
                }
                break;
            case "gnss":
                sGnss.fromHal(args);
                break;
            case "key":
                sKeySource.press(args[0]);
                break;
            case "play": {
                Bundle extras = new Bundle();
                String[] keys = {"duckingMode", "speakerChannel", "effectType"};
                for (int i = 1; i < args.length; i++) {
                    extras.putInt(keys[i - 1], Integer.parseInt(args[i]));
                }
                int usage = usage(args[0]);
                ShadowHostAudioManager.play(usage, extras,
                        AudioPlaybackConfiguration.PLAYER_TYPE_JAM_AUDIOTRACK,
                        CarAudio.BUSES[sCarService.mAudio.getVolumeGroupIdForUsage(0, usage)]);
                break;
            }
            case "stop":
                ShadowHostAudioManager.stop(usage(args[0]));
                break;
            case "patch":
                ShadowHostAudioManager.patch(args[0], args[1], CarAudio.usageForBus(args[1]));
                break;
            case "unpatch":
                ShadowHostAudioManager.unpatch(args[0]);
                break;
            case "audioserver":
                ShadowHostAudioManager.died();
                break;
            case "micom":
                sMicom.fromMcu((byte) Integer.parseInt(args[0], 16), Integer.parseInt(args[1], 16),
                        HexFormat.of().parseHex(args.length > 2 ? args[2] : ""));
                break;
            default:
                println("unknown line: " + line);
        }
        idle();
        return sOutput.substring(start);
    }

    /** The files of src/main/device at their device paths, and the car's writable folders. */
    private static void layOutDevice(boolean keepData) throws IOException {
        for (String folder : DATA_FOLDERS) {
            File dir = new File(folder);
            if (!keepData) {
                FileUtils.deleteContentsAndDir(dir);
            }
            dir.mkdirs();
        }
        Path device = Paths.get("src/main/device");
        try (Stream<Path> files = Files.walk(device)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = Paths.get("/").resolve(device.relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** An AudioAttributes usage by its name after USAGE_, or its number. */
    private static int usage(String name) throws ReflectiveOperationException {
        return name.matches("\\d+") ? Integer.parseInt(name)
                : AudioAttributes.class.getField("USAGE_" + name).getInt(null);
    }

    /** Runs what is due on the main looper and on the services' own threads, twice at least, so a
     * task that one thread posts to another while that one looks idle runs too. */
    public static void idle() {
        for (int round = 0; round < 10; round++) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= !looper.getThread().isAlive() || shadowOf(looper).isIdle();
            }
            if (idle && round > 0) {
                return;
            }
        }
    }

    private static IBinder binder(String name) {
        IBinder binder = ServiceManager.getService(name);
        if (binder == null) {
            throw new IllegalArgumentException("Can't find service: " + name);
        }
        return binder;
    }

    private static void shell(String service, String[] args) throws Exception {
        int[] exitCode = {Integer.MIN_VALUE};
        ResultReceiver result = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                exitCode[0] = resultCode;
            }
        };
        IBinder binder = binder(service);
        try {
            // No ShellCallback is passed here, unlike cmd, which passes one, so a command that
            // needs the shell to open a file for it cannot do so.
            String[] output = capture((out, err) ->
                    binder.shellCommand(FileDescriptor.in, out, err, args, null, result));
            print(output[0]);
            print(output[1]);
            // The exit line comes only from this start; cmd itself prints no such line and gives
            // the code as its exit status.
            println("exit " + exitCode[0]);
        } catch (SecurityException e) {
            // What cmd prints for a binder that has no shell command of its own.
            println("Exception occurred while executing '" + String.join(" ", args) + "':");
            println(e.toString());
        }
    }

    private static void dumpsys(String service, String[] args) throws Exception {
        IBinder binder = binder(service);
        print(capture((out, err) -> binder.dump(out, args))[0]);
    }

    private interface Command {
        void run(FileDescriptor out, FileDescriptor err) throws Exception;
    }

    private static String[] capture(Command command) throws Exception {
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        try (FileOutputStream outStream = new FileOutputStream(out);
                FileOutputStream errStream = new FileOutputStream(err)) {
            command.run(outStream.getFD(), errStream.getFD());
        }
        try {
            return new String[] {Files.readString(out.toPath()), Files.readString(err.toPath())};
        } finally {
            out.delete();
            err.delete();
        }
    }

    private static void print(String text) {
        text.lines().forEach(HeadUnit::println);
    }

    /** am broadcast -a ACTION [--es KEY VALUE] [--ei KEY NUMBER] */
    private static void broadcast(String[] args) {
        Intent intent = new Intent();
        // Whatever args[0] holds is skipped and the line is taken as a broadcast, so am start or
        // any other am command does not run as am would run it.
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "-a":
                    intent.setAction(args[++i]);
                    break;
                case "--es":
                    intent.putExtra(args[++i], args[++i]);
                    break;
                case "--ei":
                    intent.putExtra(args[++i], Integer.decode(args[++i]));
                    break;
                default:
                    // Any option but these three throws here, though am broadcast accepts many
                    // more.
                    throw new IllegalArgumentException("unknown broadcast argument: " + args[i]);
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // am prints Broadcasting: and then Broadcast completed with the result, while this start
        // prints only this line and waits for no result.
        println("Broadcast sent: " + intent);
    }

    @Test
    public void start() throws Exception {
        reboot();
        // The car runs on after boot before anyone reaches its shell.
        run("wait 3000");
        for (String line : System.getProperty("cmd", "").split(";")) {
            if (!line.isBlank()) {
                try {
                    run(line.trim());
                } catch (Exception e) {
                    println("error: " + e);
                }
            }
        }
    }
}
