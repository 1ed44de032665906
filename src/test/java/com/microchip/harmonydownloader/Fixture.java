package com.microchip.harmonydownloader;

import com.microchip.harmonydownloader.wizard.WizardDialog;
import com.sun.net.httpserver.HttpsServer;

import githost.GitHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;

/**
 * Test helper: the stand-in git host serving package repositories and a
 * catalog, a framework folder, and the Swing steps the tests take.
 */
class Fixture {

    final File root;
    final File framework;
    final int port;
    private final HttpsServer server;

    Fixture() throws Exception {
        root = Files.createTempDirectory("harmony").toFile();
        framework = new File(root, "framework");
        framework.mkdirs();
        // Port 0 lets the host take any free port. It is read back so that urls and the catalog
        // can name it.
        server = GitHost.start(0, new File(root, "served"));
        port = server.getAddress().getPort();
    }

    /**
     * Stops the host at once with no delay. Each test that makes a Fixture calls this so its port
     * is released.
     */
    void close() {
        server.stop(0);
    }

    /**
     * The path mirrors the served/harmony folder, so name must match a repository made by
     * createPackage or createCatalog.
     */
    String url(String name) {
        return String.format("https://localhost:%d/harmony/%s.git", port, name);
    }

    /** A package on the host with one commit and annotated tag per version. */
    Git createPackage(String name, String... versions) throws Exception {
        // The work tree's folder name is the package name. publish uses it to find the matching
        // bare repository.
        Git git = Git.init().setInitialBranch("master").setDirectory(new File(root, "work/" + name)).call();
        Git.init().setBare(true).setDirectory(new File(root, "served/harmony/" + name + ".git")).call().close();

        // Tags are made in argument order on successive commits, so the last version given is the
        // newest commit on master.
        for (String version : versions) {
            commit(git, "version.txt", version);
            git.tag().setName(version).setAnnotated(true).setMessage(version).call();
        }
        publish(git);
        return git;
    }

    void publish(Git git) throws Exception {
        String name = git.getRepository().getWorkTree().getName();
        // The remote is a file URI to the bare repository, so the push writes straight to disk
        // rather than going through the HTTPS host. Calling this again pushes any commits and tags
        // made since.
        git.push().setRemote(new File(root, "served/harmony/" + name + ".git").toURI().toString())
                .add("master").setPushTags().call();
    }

    static void commit(Git git, String file, String text) throws Exception {
        // The file is overwritten with text, so the commit records that content as the file's
        // state.
        Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), text.getBytes());
        git.add().addFilepattern(file).call();
        git.commit().setMessage(text).call();
    }

    /** The catalog repository on the host: repo.xml listing the given Repo entries, and a license file. */
    String createCatalog(String repos) throws Exception {
        Git git = Git.init().setInitialBranch("master").setDirectory(new File(root, "work/catalog")).call();
        Git.init().setBare(true).setDirectory(new File(root, "served/harmony/catalog.git")).call().close();

        commit(git, "license.txt", "Harmony license text");
        // RepoList names this host's port, so the wizard fetches packages from here. repos is
        // inserted as raw XML and must be well-formed Repo elements.
        commit(git, "repo.xml", String.format("<Manifest><RepoList url=\"localhost\" port=\"%d\" path=\"/harmony/\">%s"
                + "</RepoList></Manifest>", port, repos));
        publish(git);
        return url("catalog");
    }

    /** The wizard as DownloaderWizard makes it, started on the given catalog. */
    WizardDialog wizard(String manifestURL, String protocol) throws Exception {
        Map<String, String> args = new HashMap<>();
        args.put("FrameworkPath", framework.getPath());
        args.put("ManifestURL", manifestURL);
        args.put("Protocol", protocol);

        // Built on the event thread, as Swing components should be.
        return edt(() -> DownloaderWizard.createWizard(args));
    }

    /** Waits for the catalog, then moves the wizard on to the given step. */
    static void next(WizardDialog wizard, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // A click on a disabled button fires nothing, so each click first waits for Next to be
            // enabled.
            waitFor(() -> button(wizard, "Next").isEnabled());
            edt(() -> {
                button(wizard, "Next").doClick();
                return null;
            });
        }
    }

    /**
     * Runs call on the event thread and waits for it; an exception thrown there is rethrown here.
     * This must not be called from the event thread itself, where invokeAndWait throws an Error.
     */
    static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 tries 100 ms apart gives a limit of about 60 s, plus the time each check takes.
        for (int i = 0; i < 600; i++) {
            // An exception in condition, such as a NullPointerException when a button is not there
            // yet, ends the wait at once instead of retrying.
            if (edt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The first component of the given type that matches, depth first. */
    static <T> T find(Container container, Class<T> type, Predicate<T> match) {
        // Each child is tested before its own children are searched, so a match inside an earlier
        // child wins over a later sibling.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    /** A button by its text or tool tip. */
    static AbstractButton button(Container container, String label) {
        // Matching the tool tip finds buttons that have no text. If labels repeat, the first one
        // in depth-first order wins.
        return find(container, AbstractButton.class, b -> label.equals(b.getText()) || label.equals(b.getToolTipText()));
    }

    /** Clicks a button later on the event thread, as a button that opens a modal dialog must be. */
    static void click(Container container, String label) throws Exception {
        AbstractButton button = edt(() -> button(container, label));
        // doClick on a button that opens a modal dialog blocks until that dialog closes. Run
        // through invokeAndWait, it would stall the test thread too.
        SwingUtilities.invokeLater(button::doClick);
    }

    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();

        waitFor(() -> {
            // Every window is rescanned on each try, since the dialog may not exist yet. If titles
            // repeat, the last showing one is kept.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    found.set((JDialog) window);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Presses a button of the modal dialog with the given title once it shows. */
    static void answer(String title, String label) throws Exception {
        JDialog dialog = dialog(title);
        waitFor(() -> button(dialog, label).isEnabled());
        click(dialog, label);
        // Waiting until the dialog hides lets the next step see what the click did.
        waitFor(() -> !dialog.isShowing());
    }
}
