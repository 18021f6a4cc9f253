/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

import com.melvaza.ui.base.config.ConfigManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.widget.config.UIConfig;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The command registry: command id to command class, parameters and named forwards, read from
 * the web app's /WEB-INF/commands.xml (format in {@link com.melvaza.ui.base.impl.command.CommandServlet}).
 * Each command is made once, with its CommandParameters when it has such a constructor. The
 * host's own commands (the file preview iw.group.preview_file, the run of an active external task
 * iw.workflow.run_external_task, the data source call iw.datasource) are registered from the start.
 */
public class CommandManager
{
    /** The host's own commands: id and class. */
    private static final String[][] HOST_COMMANDS = {
        { "iw.group.preview_file", "com.melvaza.ui.teamsite.filesys.PreviewFileCommand" },
        { "iw.workflow.run_external_task", "com.melvaza.ui.teamsite.workflow.task.RunExternalTaskCommand" },
        { "iw.datasource", "com.melvaza.ui.datasource.DataSourceCommand" } };

    private static final CommandManager INSTANCE = new CommandManager();

    /**
     * One registered command.
     */
    public static class Entry
    {
        private final String mId;
        private final String mClassName;
        private final Map<String, String> mParams;
        private final Map<String, CommandForward> mForwards;
        private Command mCommand;

        Entry(String id, String className, Map<String, String> params, Map<String, CommandForward> forwards)
        {
            mId = id;
            mClassName = className;
            mParams = params;
            mForwards = forwards;
        }

        public String getId()
        {
            return mId;
        }

        public synchronized Command getCommand() throws ReflectiveOperationException
        {
            if (mCommand == null)
            {
                Class<?> cls = Class.forName(mClassName, true, Thread.currentThread().getContextClassLoader());
                Constructor<?> ctor;
                try
                {
                    ctor = cls.getConstructor(CommandParameters.class);
                    mCommand = (Command) ctor.newInstance(new CommandParameters(mParams));
                }
                catch (NoSuchMethodException e)
                {
                    mCommand = (Command) cls.getConstructor().newInstance();
                }
            }
            return mCommand;
        }

        public CommandForward getForward(String name)
        {
            return mForwards.get(name);
        }
    }

    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();
    private final Map<String, CommandForward> mGlobalForwards = new HashMap<String, CommandForward>();

    private CommandManager()
    {
        for (String[] c : HOST_COMMANDS)
        {
            mEntries.put(c[0], new Entry(c[0], c[1], new HashMap<String, String>(),
                new HashMap<String, CommandForward>()));
        }
    }

    public static CommandManager instance()
    {
        return INSTANCE;
    }

    /**
     * Adds the commands and global forwards of a registry file.
     */
    public synchronized void load(InputStream in) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        mGlobalForwards.putAll(readForwards(root));
        ((UIConfig) ConfigManager.instance().getConfig(UIConfig.class)).load(root);
        NodeList commands = root.getElementsByTagName("command");
        for (int i = 0; i < commands.getLength(); i++)
        {
            Element c = (Element) commands.item(i);
            Map<String, String> params = new HashMap<String, String>();
            NodeList ps = c.getElementsByTagName("param");
            for (int j = 0; j < ps.getLength(); j++)
            {
                Element p = (Element) ps.item(j);
                params.put(p.getAttribute("name"), p.getAttribute("value"));
            }
            mEntries.put(c.getAttribute("id"),
                new Entry(c.getAttribute("id"), c.getAttribute("class"), params, readForwards(c)));
        }
    }

    private static Map<String, CommandForward> readForwards(Element parent)
    {
        Map<String, CommandForward> forwards = new LinkedHashMap<String, CommandForward>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && "forward".equals(n.getNodeName()))
            {
                Element f = (Element) n;
                String path = f.getAttribute("path");
                forwards.put(f.getAttribute("name"), new CommandForward(f.getAttribute("name"), path, null,
                    "true".equals(f.getAttribute("redirect")), !path.matches("^[a-z]+:.*")));
            }
        }
        return forwards;
    }

    public synchronized Entry getEntry(String commandId)
    {
        return mEntries.get(commandId);
    }

    /**
     * The path of a named forward: the command's own, else the global one; null when neither.
     */
    public synchronized CommandForward findForward(Entry entry, String name)
    {
        CommandForward f = (entry == null) ? null : entry.getForward(name);
        return (f != null) ? f : mGlobalForwards.get(name);
    }

    /**
     * The command's own answer for the current contexts; NOT_ALLOWED for an unknown id.
     */
    public int isAllowed(String commandId, ContextSet contextSet)
    {
        Command command = getCommand(commandId);
        return (command == null) ? Command.NOT_ALLOWED : command.isAllowed(contextSet);
    }

    public Command getCommand(String commandId)
    {
        Entry e = getEntry(commandId);
        try
        {
            return (e == null) ? null : e.getCommand();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("cannot make command " + commandId, ex);
        }
    }

    public static CommandContextDescriptor[] concatenate(CommandContextDescriptor[] a, CommandContextDescriptor[] b)
    {
        CommandContextDescriptor[] all = new CommandContextDescriptor[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
