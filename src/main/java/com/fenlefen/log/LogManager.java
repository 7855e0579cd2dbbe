package com.fenlefen.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

/**
 * The module of the LogManager entity. Each child entity with a "class" field is a logger: that
 * class, a PersistentLogger, is made and configured from the child. Log entries go to every
 * logger. Before a LogManager is loaded, getInstance() gives one without loggers.
 */
public class LogManager implements LoadableModule
{
    private static volatile LogManager instance = new LogManager();

    private final List<PersistentLogger> loggers = new CopyOnWriteArrayList<PersistentLogger>();

    public static LogManager getInstance()
    {
        return instance;
    }

    public void load(LoadableModule parent, String entityType)
    {
        instance = this;
    }

    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException
    {
        EntityStore es = ctx.getStore();
        for (ESPK pk : es.listChildren(entity.getPK(), null))
        {
            Entity child = es.getEntity(pk);
            String cls = child.getStringValue("class");
            if (cls == null)
                continue;
            try
            {
                PersistentLogger logger = (PersistentLogger) Class.forName(cls).getDeclaredConstructor().newInstance();
                logger.configure(es, ctx.getCipher(), child);
                loggers.add(logger);
            }
            catch (ReflectiveOperationException | ClassCastException e)
            {
                Trace.error("cannot create logger " + cls, e);
            }
        }
    }

    public void unload()
    {
        for (PersistentLogger l : loggers)
            l.close();
        loggers.clear();
        if (instance == this)
            instance = new LogManager();
    }

    /** Writes the entry and the message's payload to every logger. */
    public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) throws LoggingException
    {
        for (PersistentLogger l : loggers)
            l.logMessagePayload(msg, m, formatter);
    }

    public void flushLoggers()
    {
        for (PersistentLogger l : loggers)
            l.flush();
    }
}
