// Stand-in for the host (the game and its loader): constructs the mod named on the command line
// as the loader does, opens the title screen, then drives the screens from typed commands and
// prints every frame as text.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int width = 854;
        int height = 480;
        String modClass = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // Only width, height and one mod class are read; any other word becomes the mod
                // class, the last one winning, where the game's launcher parses its own option
                // set.
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                default -> modClass = args[i];
            }
        }
        if (modClass == null) {
            System.err.println("Usage: Main [--width W] [--height H] <@Mod class>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Minecraft minecraft = start(modClass, width, height);
        run(minecraft, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out);
    }

    /**
     * Creates the client, constructs the mod inside its loading context, posts the client setup on
     * the mod's bus and opens the title screen.
     */
    public static Minecraft start(String modClass, int width, int height) throws ReflectiveOperationException {
        // The player gets a random id on each run, where the game takes its user from the launch
        // options.
        Minecraft minecraft = new Minecraft(new User(UUID.randomUUID()), width, height);
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.construct(modClass);
        context.getModEventBus().post(new FMLClientSetupEvent());
        minecraft.m_91152_(new TitleScreen());
        return minecraft;
    }

    /**
     * Reads one command a line until quit or the end of input; after each one the current screen
     * ticks once and its frame is printed.
     */
    static void run(Minecraft minecraft, BufferedReader in, PrintStream out) throws IOException, InterruptedException {
        int mouseX = 0;
        int mouseY = 0;
        printFrame(minecraft.currentScreen(), mouseX, mouseY, out);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                out.println(line);
                continue;
            }
            String[] words = line.split(" ", 2);
            String argument = words.length > 1 ? words[1] : "";
            String[] numbers = argument.trim().split("\\s+");
            Screen screen = minecraft.currentScreen();
            try {
                switch (words[0]) {
                    case "quit" -> {
                        return;
                    }
                    case "click" -> screen.m_6375_(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), 0);
                    case "move" -> {
                        mouseX = Integer.parseInt(numbers[0]);
                        mouseY = Integer.parseInt(numbers[1]);
                    }
                    case "type" -> argument.chars().forEach(c -> minecraft.currentScreen().m_5534_((char) c, 0));
                    case "key" -> screen.m_7933_(Integer.parseInt(numbers[0]), 0, 0);
                    case "tick" -> {
                        for (int i = 0; i < Integer.parseInt(numbers[0]); i++) {
                            minecraft.currentScreen().m_86600_();
                        }
                    }
                    case "wait" -> Thread.sleep(Long.parseLong(numbers[0]));
                    default -> {
                        out.println("unknown command: " + line);
                        continue;
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException error) {
                out.println("bad command: " + line);
                continue;
            }
            minecraft.currentScreen().m_86600_();
            printFrame(minecraft.currentScreen(), mouseX, mouseY, out);
        }
    }

    private static void printFrame(Screen screen, int mouseX, int mouseY, PrintStream out) {
        GuiGraphics guiGraphics = new GuiGraphics();
        screen.m_88315_(guiGraphics, mouseX, mouseY, 0.0F);
        out.println();
        out.printf("== %s \"%s\" ==%n", screen.getClass().getSimpleName(), screen.getTitle().getString());
        for (AbstractWidget widget : screen.widgets()) {
            if (widget.f_93624_) {
                boolean box = widget instanceof EditBox;
                out.printf("  %s %d %d %d %d \"%s\"%s%s%n", box ? "box" : "button",
                        widget.m_252754_(), widget.m_252907_(), widget.m_5711_(), widget.m_93694_(),
                        box ? ((EditBox) widget).m_94155_() : widget.m_6035_().getString(),
                        widget.f_93623_ ? "" : " inactive", widget.isFocused() ? " focused" : "");
            }
        }
        for (GuiGraphics.Text text : guiGraphics.texts()) {
            out.printf("  text %d %d #%06X \"%s\"%n", text.x(), text.y(), text.color() & 0xFFFFFF, text.text());
        }
        for (GuiGraphics.Text tooltip : guiGraphics.tooltips()) {
            out.printf("  tooltip %d %d \"%s\"%n", tooltip.x(), tooltip.y(), tooltip.text());
        }
        for (GuiGraphics.Texture texture : guiGraphics.textures()) {
            out.printf("  texture %s %d %d %d %d%n", texture.location(), texture.x(), texture.y(), texture.width(), texture.height());
        }
    }
}
