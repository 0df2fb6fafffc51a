/*
 * Stands in for the automation platform's launcher. It reads the plug-ins on the class path (each
 * a plugin.xml beside a META-INF/MANIFEST.MF that names it) into an extension registry, then does
 * the platform's part:
 *   -<switch> args...                 runs the startup command registered under that switch
 *   -preferences                      shows the registered preference pages in one dialog
 *   <Action> key=value... [-- <Action> key=value...]... [+ <Action> ...]...
 *                                     runs the registered actions one after the other (each "+"
 *                                     starts the next), the ones after "--" as sub-steps of the
 *                                     action before them, and prints what each returns. A value
 *                                     is converted to the type the action declares for it; $N
 *                                     stands for what the N-th action returned, and a value that
 *                                     starts with '<' where any object is taken is read as XML
 *                                     (a DOM element).
 */
package org.nordador.orqa.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.nordador.orqa.core.execution.ExecutionContext;
import org.nordador.orqa.core.execution.IExecutor;
import org.nordador.orqa.core.execution.TypeCoercion;
import org.nordador.orqa.core.startup.StartupExtension;
import org.nordador.orqa.core.startup.StartupResult;
import org.xml.sax.InputSource;

public class Launcher {

    public static void main(String[] args) throws Exception {
        createRegistry();
        if (args.length == 0) {
            System.err.println("Usage: -<switch> args... | -preferences | <Action> key=value... [-- <Action> key=value...]...");
            System.exit(2);
        } else if (args[0].equals("-preferences")) {
            showPreferences();
        } else if (args[0].startsWith("-")) {
            StartupExtension command = (StartupExtension) find("org.nordador.orqa.core.startup", "switch", args[0].substring(1))
                    .createExecutableExtension("class");
            StartupResult result = command.startup(args);
            System.exit(result.getExitCode());
        } else {
            try {
                runAction(args);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            System.exit(0);
        }
    }

    /**
     * Makes the registry of the plug-ins on the class path the platform's registry.
     */
    public static IExtensionRegistry createRegistry() throws Exception {
        if (RegistryFactory.getRegistry() != null) {
            return RegistryFactory.getRegistry();
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
            @Override
            public Object createExecutableExtension(RegistryContributor contributor, String className, String overriddenContributorName)
                    throws CoreException {
                try {
                    return Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new CoreException(new Status(IStatus.ERROR, contributor.getName(), "Cannot create " + className, e));
                }
            }
        }, token, null);
        for (URL pluginXml : Collections.list(Launcher.class.getClassLoader().getResources("plugin.xml"))) {
            String base = pluginXml.toString().substring(0, pluginXml.toString().length() - "plugin.xml".length());
            String name;
            try (InputStream manifest = new URL(base + "META-INF/MANIFEST.MF").openStream()) {
                name = new Manifest(manifest).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim();
            }
            try (InputStream contribution = pluginXml.openStream()) {
                registry.addContribution(contribution, ContributorFactorySimple.createContributor(name), false, pluginXml.toString(), null, token);
            }
        }
        // The workbench's extension point of preference pages, which the workbench itself would declare.
        registry.addContribution(new ByteArrayInputStream("<plugin><extension-point id=\"preferencePages\" name=\"Preference pages\"/></plugin>"
                .getBytes(StandardCharsets.UTF_8)), ContributorFactorySimple.createContributor("org.eclipse.ui"), false, "workbench", null, token);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        return registry;
    }

    private static IConfigurationElement find(String extensionPoint, String attribute, String value) {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPoint)) {
            if (value.equals(element.getAttribute(attribute))) {
                return element;
            }
        }
        throw new IllegalArgumentException("Nothing registered as " + value + " in " + extensionPoint);
    }

    /**
     * Runs the actions of the command line in order and prints what each returns; gives the last
     * result.
     */
    public static Object runAction(String[] args) throws Exception {
        List<Object> results = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= args.length; i++) {
            if (i == args.length || args[i].equals("+")) {
                List<ExecutionContext.Step> steps = new ArrayList<>();
                int stepStart = start;
                for (int j = start; j <= i; j++) {
                    if (j == i || args[j].equals("--")) {
                        steps.add(step(args[stepStart], List.of(args).subList(stepStart + 1, j), results));
                        stepStart = j + 1;
                    }
                }
                ExecutionContext.Step first = steps.remove(0);
                Object result = first.getAction().execute(new ExecutionContext(args[start], steps), first.getArguments());
                results.add(result);
                System.out.println("$" + results.size() + " = " + show(result));
                start = i + 1;
            }
        }
        return results.get(results.size() - 1);
    }

    /**
     * A map without a text of its own is shown entry by entry through get, which also reads the
     * values that load on demand.
     */
    private static String show(Object value) throws Exception {
        if (value instanceof Map && value.getClass().getMethod("toString").getDeclaringClass() == AbstractMap.class) {
            StringBuilder text = new StringBuilder("{");
            for (Object key : new ArrayList<>(((Map<?, ?>) value).keySet())) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(show(((Map<?, ?>) value).get(key)));
            }
            return text.append('}').toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(show(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    private static ExecutionContext.Step step(String actionName, List<String> keyValues, List<Object> results) throws Exception {
        IConfigurationElement action = find("org.nordador.orqa.core.actions", "name", actionName);
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (String keyValue : keyValues) {
            int equals = keyValue.indexOf('=');
            String key = keyValue.substring(0, equals);
            String text = keyValue.substring(equals + 1);
            Object value = text;
            if (text.matches("\\$\\d+")) {
                value = results.get(Integer.parseInt(text.substring(1)) - 1);
            } else {
                for (IConfigurationElement argument : action.getChildren("argument")) {
                    if (key.equals(argument.getAttribute("name"))) {
                        value = coerce(text, argument.getAttribute("type"));
                    }
                }
            }
            arguments.put(key, value);
        }
        return new ExecutionContext.Step((IExecutor) action.createExecutableExtension("class"), arguments);
    }

    /**
     * A value of a list type ("java.util.List") is split at commas, each item converted to the
     * type given after it ("java.util.List:org.eclipse.core.filesystem.IFileStore").
     */
    private static Object coerce(String value, String type) throws Exception {
        if (type.equals("java.lang.Object")) {
            return value.startsWith("<") ? DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(value))).getDocumentElement() : value;
        }
        if (type.startsWith("java.util.List")) {
            List<Object> items = new ArrayList<>();
            for (String item : value.split(",")) {
                items.add(type.contains(":") ? coerce(item, type.substring(type.indexOf(':') + 1)) : item);
            }
            return items;
        }
        return TypeCoercion.coerce(value, Class.forName(type));
    }

    private static void showPreferences() throws CoreException {
        Display display = new Display();
        PreferenceManager manager = new PreferenceManager();
        for (IConfigurationElement page : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages")) {
            // As in the platform, a page is made when it is first shown, and only such pages are asked to save.
            manager.addToRoot(new PreferenceNode(page.getAttribute("id"), page.getAttribute("name"), null, null) {
                @Override
                public void createPage() {
                    try {
                        IWorkbenchPreferencePage preferencePage = (IWorkbenchPreferencePage) page.createExecutableExtension("class");
                        preferencePage.init(null);
                        preferencePage.setTitle(page.getAttribute("name"));
                        setPage(preferencePage);
                    } catch (CoreException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        new PreferenceDialog(null, manager).open();
        display.dispose();
    }
}
