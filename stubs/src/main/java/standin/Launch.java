// Stand-in for the Fabric loader's launch: boots the real Mixin library with MixinService, then
// runs Server in a child-first class loader that passes every class it defines through one
// Mixin transformer, so the mod's mixins are woven as in the game.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

public final class Launch extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "com.google.", "org.objectweb.", "org.slf4j."};

    static IMixinTransformerFactory transformerFactory;
    static ClassLoader current;
    private static IMixinTransformer transformer;
    private static List<String> entrypoints;

    private Launch(ClassLoader parent) {
        super(parent);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        run(".", System.in);
    }

    /** Starts a server with gameDir as its game directory and feeds it console lines until they end. */
    public static synchronized void run(String gameDir, InputStream console) throws Exception {
        if (transformer == null) boot();
        // Each run builds a fresh loader, so the server's classes are defined and woven again,
        // while the single transformer and the Mixin configs from the first boot are reused; the
        // Fabric loader instead launches the game only once per process.
        current = new Launch(Launch.class.getClassLoader());
        current.loadClass(Server.class.getName())
                .getMethod("run", String.class, List.class, InputStream.class)
                .invoke(null, gameDir, entrypoints, console);
    }

    private static void boot() throws Exception {
        JsonObject mod;
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        entrypoints = new ArrayList<>();
        mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach(e -> entrypoints.add(e.getAsString()));
        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = (IMixinTransformer) transformerFactory.createTransformer();
    }

    static byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST)
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, readClass(name));
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
