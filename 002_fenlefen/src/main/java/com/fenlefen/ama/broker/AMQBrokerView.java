/*
 * Exposes a running ActiveMQ broker, held by the wrapped AMQBroker, for browsing and
 * administration: status figures, destination lookup, creation and removal, message browsing,
 * lookup, sending, moving, copying and purging, durable subscriptions, and consumer and connection
 * listings. Every public method except the constructor, setMaxBrowsingSize and getStatusInfo
 * starts with getRegionBroker, which yields null when waitUntillStarted reports failure; each
 * method then answers with null, false, an empty list or an exception. Read paths work directly on
 * broker region objects such as region destination maps, Queue, Topic and message stores.
 * Operations that go through JMS open a short-lived connection from broker.createConnectionFactory
 * and close it in finally blocks; these are durable subscription creation and deletion, sending,
 * and the queue cache warm-up in browse. The only mutable state is maxBrowsingSize, which caps
 * every browse.
 */
package com.fenlefen.ama.broker;

import com.fenlefen.ama.AMALoggerFactory;
import com.fenlefen.ama.rest.AMARestServlet;
import com.fenlefen.ama.rest.bean.BrokerMessage;
import com.fenlefen.ama.rest.bean.ConnectionInfo;
import com.fenlefen.ama.rest.bean.ConsumerInfo;
import com.fenlefen.ama.rest.bean.StatusInfo;
import com.fenlefen.ama.rest.bean.SubscriberInfo;
import com.fenlefen.common.base64.Decoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DurableTopicSubscription;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.QueueMessageReference;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.broker.region.Topic;
import org.apache.activemq.broker.region.cursors.PendingMessageCursor;
import org.apache.activemq.broker.region.policy.SubscriptionRecoveryPolicy;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.state.ConnectionState;
import org.apache.activemq.state.ConsumerState;
import org.apache.activemq.state.SessionState;
import org.apache.activemq.store.MessageRecoveryListener;
import org.apache.activemq.usage.SystemUsage;
import org.apache.activemq.util.BrokerSupport;
import org.apache.activemq.util.SubscriptionKey;
import org.slf4j.Logger;

/**
 * An AMQBrokerView instance wraps an {@link AMQBroker} instance and is
 * used for browsing and managing its content.
 */
public class AMQBrokerView
{
    /**
     * Default cap on the number of messages browse collects, used until setMaxBrowsingSize changes
     * it.
     */
    public static final int DEFAULT_BROWSING_SIZE=400;
    /**
     * Most failures in this class are logged here at trace level and turned into a null, false or
     * empty result instead of being thrown.
     */
    private static final Logger LOG=AMALoggerFactory.getLogger(AMQBrokerView.class);

    /**
     * Wrapped broker; this class uses its isStopped, waitUntillStarted, createConnectionFactory
     * and getBrokerName methods and its inner broker field.
     */
    private final AMQBroker broker;
    /**
     * Applied last in browse, after the destination size and countMax, so it bounds the result
     * whatever the caller asks for; no range check is made, and a value of 0 makes max 0, so topic
     * recovery reports no space at once.
     */
    private int maxBrowsingSize=DEFAULT_BROWSING_SIZE;
    
    public AMQBrokerView(AMQBroker brokerIn)
    {
        broker=brokerIn;
    }
    
    /**
     * Sets the maximum number of messages returned by {@link #browse}
     */
    public void setMaxBrowsingSize(int size)
    {
        // No validation; the new cap takes effect on the next browse call.
        maxBrowsingSize=size;
    }
    
    /**
     * Gets information about the broker status. If the broker is stopped
     * values in the result should be ignored.
     */
    public StatusInfo getStatusInfo()
    {
        // This fresh object is also what is returned early when the broker is stopped or has no
        // SystemUsage, so callers then receive it with no limits or usage filled in.
        StatusInfo info=new StatusInfo(true);
        if (broker.isStopped()) return info;
        SystemUsage systemUsage=broker.broker.getSystemUsage();
        if (systemUsage==null) return info;
        // Memory, store and temp usage each give a limit and a current usage, all read from the
        // same SystemUsage instance.
        info.setMemoryLimit(systemUsage.getMemoryUsage().getLimit());
        info.setMemoryUsage(systemUsage.getMemoryUsage().getUsage());
        info.setStoreLimit(systemUsage.getStoreUsage().getLimit());
        info.setStoreUsage(systemUsage.getStoreUsage().getUsage());
        info.setTempLimit(systemUsage.getTempUsage().getLimit());
        info.setTempUsage(systemUsage.getTempUsage().getUsage());
        return info;
    }
    
    /**
     * Gets the {@link RegionBroker} instance for this broker.
     * The region broker used to access destinations.
     */
    private RegionBroker getRegionBroker()
    {
        // Returning null here is the availability signal that every public method below checks
        // before touching any region.
        if (!broker.waitUntillStarted()) return null;
        // The cast requires the inner broker's region broker to be a RegionBroker; any other type
        // makes this throw ClassCastException.
        return (RegionBroker)broker.broker.getRegionBroker();
    }
    
    /**
     * Gets a destination based on its name and type. If the destination does not
     * exists {@code null} is returned.
     * @param regionBroker instance coming from {@link #getRegionBroker()}
     * @param type one of {@link ActiveMQDestination#QUEUE_TYPE},
     *     {@link ActiveMQDestination#TEMP_QUEUE_TYPE}, {@link ActiveMQDestination#TOPIC_TYPE}
     *     or {@link ActiveMQDestination#TEMP_TOPIC_TYPE}.
     * @param name destination name
     */
    private static Destination getDestination(RegionBroker regionBroker, byte type, String name)
    {
        Region region;
        // Chooses the region that matches the type byte; an unrecognised type returns null without
        // looking at any region.
        switch(type)
        {
        case ActiveMQDestination.QUEUE_TYPE:
            region=regionBroker.getQueueRegion();
            break;
        case ActiveMQDestination.TOPIC_TYPE:
            region=regionBroker.getTopicRegion();
            break;
        case ActiveMQDestination.TEMP_QUEUE_TYPE:
            region=regionBroker.getTempQueueRegion();
            break;
        case ActiveMQDestination.TEMP_TOPIC_TYPE:
            region=regionBroker.getTempTopicRegion();
            break;
        default:
            return null;
        }
        try
        {
            // Builds an ActiveMQDestination key from name and type and looks it up in the region
            // map, so this only finds existing destinations and never creates one; any exception
            // while building or looking up is logged and becomes null.
            return region.getDestinationMap().get(ActiveMQDestination.createDestination(name,type));
        }
        catch (Exception ex)
        {
            LOG.trace("Could not get destination '"+name+"'",ex);
            return null;
        }
    }

    /**
     * Gets the destination map for given type. For any other type than queue, topic,
     * temporary queue or temporary topic, the destinations of all regions are returned.
     */
    public Map<ActiveMQDestination,Destination> getDestinationMap(byte type)
    {
        // Returns null when the broker is unavailable, unlike getDurableSubscriptions, which
        // returns an empty list in that case.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        switch(type)
        {
        case ActiveMQDestination.QUEUE_TYPE:
            // For the four known types the region's own map is returned directly; only the default
            // branch builds a new map.
            return regionBroker.getQueueRegion().getDestinationMap();
        case ActiveMQDestination.TOPIC_TYPE:
            return regionBroker.getTopicRegion().getDestinationMap();
        case ActiveMQDestination.TEMP_QUEUE_TYPE:
            return regionBroker.getTempQueueRegion().getDestinationMap();
        case ActiveMQDestination.TEMP_TOPIC_TYPE:
            return regionBroker.getTempTopicRegion().getDestinationMap();
        default: // Send all
            // A new HashMap is filled from the queue, topic, temp queue and temp topic regions in
            // that order; a key present in more than one map keeps the entry from the later
            // region.
            Map<ActiveMQDestination, Destination> answer=new HashMap<>(regionBroker.getQueueRegion().getDestinationMap());
            answer.putAll(regionBroker.getTopicRegion().getDestinationMap());
            answer.putAll(regionBroker.getTempQueueRegion().getDestinationMap());
            answer.putAll(regionBroker.getTempTopicRegion().getDestinationMap());
            return answer;
        }
    }
    
    /**
     * Gets all durable subscriptions of all topics.
     */
    public List<SubscriberInfo> getDurableSubscriptions()
    {
        // This list is returned both when the broker is unavailable and when an exception cuts the
        // scan short, so it may be partial.
        ArrayList<SubscriberInfo> subscribers=new ArrayList<SubscriberInfo>();
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return subscribers;
        try
        {
            Collection<Destination> destinations=regionBroker.getTopicRegion().getDestinationMap().values();
            for (Destination dest : destinations)
            {
                // Only Topic exposes getDurableTopicSubs, so any other kind of destination in the
                // topic region is skipped.
                if (!(dest instanceof Topic)) continue;
                Topic topic=(Topic)dest;
                for (DurableTopicSubscription sub : topic.getDurableTopicSubs().values())
                {
                    // Client id and subscription name come from the subscription key, while
                    // selector and active flag come from the subscription itself.
                    SubscriptionKey key=sub.getSubscriptionKey();
                    subscribers.add(new SubscriberInfo(key.getClientId(),key.getSubscriptionName(),topic.getName(),
                            sub.getSelector(),sub.isActive()));
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception ends the scan; subscriptions collected before it are still returned.
            LOG.trace("getDurableSubscriber exception: ",ex);
        }
        return subscribers;
    }

    /**
     * Add a durable subscriber to given topic. Returns {@code false} if the broker is not available.
     * @param subscriber contains client id and destination. Selector is optional.
     */
    public boolean createDurableSubscription(SubscriberInfo subscriber)
    {
        // When the broker is unavailable this returns false before any validation, so a missing
        // client id is not reported in that case.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return false;
        String name=subscriber.getSubscriberName();
        String clientId=subscriber.getClientId();
        // Client id and destination must be non-blank; the subscriber name and selector are passed
        // to JMS exactly as given, including null.
        if (clientId==null || clientId.trim().isEmpty()) throw new RuntimeException("Client ID missing");
        String destination=subscriber.getDestination();
        if (destination==null || destination.trim().isEmpty()) throw new RuntimeException("Destination name missing");
        // The subscription is registered through a JMS client connection whose client id becomes
        // part of the durable subscription's identity.
        ActiveMQConnectionFactory cFactory=broker.createConnectionFactory();
        try
        {
            TopicConnection c=cFactory.createTopicConnection();
            try
            {
                // JMS requires the client id to be set before the connection is otherwise used, so
                // setClientID comes before start.
                c.setClientID(clientId);
                c.start();
                TopicSession s=c.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
                try
                {
                    // The last argument is noLocal false; the subscriber is only created and its
                    // session closed in the finally block, which under JMS leaves the durable
                    // subscription registered but inactive.
                    s.createDurableSubscriber(s.createTopic(destination),name,subscriber.getSelector(),false);
                    return true;
                }
                finally
                {
                    s.close();
                }
            }
            finally
            {
                // A failing stop is ignored so close still runs; a failing close propagates to the
                // outer catch and becomes a RuntimeException.
                try
                {
                    c.stop();
                }
                catch (Exception ex)
                {
                }
                c.close();
            }
        }
        catch (Exception ex)
        {
            // Any failure, for example from an invalid selector or a client id already in use, is
            // logged at debug and rethrown as a RuntimeException carrying only the original
            // message text.
            LOG.debug("Error while adding subscriber to {}: {}",destination,ex);
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Removes a durable subscription.
     */
    public void deleteDurableSubscription(String clientId, String subscriberName) throws Exception
    {
        RegionBroker regionBroker=getRegionBroker();
        // Unlike createDurableSubscription, unavailability here is reported as an exception naming
        // the broker.
        if (regionBroker==null) throw new Exception("Broker '"+broker.getBrokerName()+"' not available");
        ActiveMQConnectionFactory cFactory=broker.createConnectionFactory();
        // A failure creating the connection propagates directly, since nothing has been opened
        // yet.
        TopicConnection c=cFactory.createTopicConnection();
        try
        {
            // The client id must be the one under which the subscription was created, because JMS
            // unsubscribe identifies a durable subscription by client id and subscription name
            // together.
            c.setClientID(clientId);
            c.start();
            TopicSession s=c.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
            try
            {
                // A failing unsubscribe propagates to the caller after cleanup; errors from
                // session close, connection stop and close are swallowed so they cannot replace
                // it.
                s.unsubscribe(subscriberName);
            }
            finally
            {
                try
                {
                    s.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        finally
        {
            try
            {
                c.stop();
            }
            catch (Exception ex)
            {
            }
            try
            {
                c.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    /**
     * Removes a specific destinations.
     * @param destinationType one of {@link ActiveMQDestination#QUEUE_TYPE},
     *     {@link ActiveMQDestination#TEMP_QUEUE_TYPE}, {@link ActiveMQDestination#TOPIC_TYPE}
     *     or {@link ActiveMQDestination#TEMP_TOPIC_TYPE}.
     * @return {@code true} if the destination was found and {@code false} otherwise
     */
    public boolean removeDestination(byte destinationType, String queueName) throws Exception
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return false;
        // Only an existing destination is removed; an unknown name or type gives false instead of
        // an exception.
        Destination dest=getDestination(regionBroker,destinationType,queueName);
        if (dest==null) return false;
        // Removal goes through the inner broker using the destination's own ActiveMQDestination;
        // exceptions from it propagate to the caller.
        broker.broker.removeDestination(dest.getActiveMQDestination());
        return true;
    }
    
    /**
     * Creates a specific destination
     * @param destinationType one of {@link ActiveMQDestination#QUEUE_TYPE},
     *     {@link ActiveMQDestination#TEMP_QUEUE_TYPE}, {@link ActiveMQDestination#TOPIC_TYPE}
     *     or {@link ActiveMQDestination#TEMP_TOPIC_TYPE}.
     */
    public Destination createDestination(byte destinationType, String queueName)
    {
        // The region broker is fetched only as an availability check; the destination itself is
        // obtained from the inner broker.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        try
        {
            // Resolved through the inner broker's getDestination rather than a region map lookup;
            // any exception becomes null.
            return broker.broker.getDestination(ActiveMQDestination.createDestination(queueName,destinationType));
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    

    /**
     * Browses up to {@code countMax} messages in the given queue and only retrieves messages
     * matching the given filters.
     * @param filters messages must match this filter to be added to the result. Can be {@code null} or empty
     * @param countMax maximum number of messages to browse
     */
    public List<Message> browse(byte destinationType, String queueName, Collection<MessageFilter> filters, int countMax)
    {
        // Returns null when the broker is unavailable but an empty list when the destination does
        // not exist.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        Destination dest=getDestination(regionBroker,destinationType,queueName);
        if (dest==null) return Collections.emptyList();
        // Example: with 1000 stored messages and a max browse page size of 400, tmpMax starts at
        // 1000; countMax 50 lowers it to 50, while countMax 0 leaves 1000 and the default
        // maxBrowsingSize then lowers it to 400.
        int tmpMax=Math.max((int)dest.getDestinationStatistics().getMessages().getCount(),dest.getMaxBrowsePageSize());
        // A countMax of zero or less means no caller limit, so only the destination size and
        // maxBrowsingSize apply.
        if (countMax>0 && countMax<tmpMax) tmpMax=countMax;
        if (tmpMax>maxBrowsingSize) tmpMax=maxBrowsingSize;
        // A final copy is needed because the anonymous recovery listener below reads it.
        final int max=tmpMax;
        final List<Message> messages=new ArrayList<Message>();
        if (dest instanceof Queue)
        {
            Queue queue=(Queue)dest;
            // The warm-up below only runs for a queue with useCache set whose message cursor
            // exists and has its cache disabled.
            if (dest.isUseCache())
            {
                PendingMessageCursor messagesCursor=queue.getMessages();
                if (messagesCursor!=null && !messagesCursor.isCacheEnabled())
                {
                    // We connect to queue to fill the queue cache
                    try
                    {
                        ActiveMQConnectionFactory cFactory=broker.createConnectionFactory();
                        Connection c=cFactory.createConnection();
                        try
                        {
                            c.start();
                            Session session=c.createSession(false,Session.AUTO_ACKNOWLEDGE);
                            try
                            {
                                // The consumer is opened and closed at once without receiving
                                // anything; creating it is the whole step.
                                MessageConsumer consumer=session.createConsumer(session.createQueue(queueName));
                                consumer.close();
                            }
                            finally
                            {
                                session.close();
                            }
                        }
                        finally
                        {
                            try
                            {
                                c.stop();
                            }
                            catch (Exception ex)
                            {
                            }
                            c.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failure here is only logged, and browsing continues with the queue as
                        // it is.
                        LOG.trace("Error while connecting to queue {}: {}",queueName,ex);
                    }
                }
            }
            // Queue.doBrowse fills the shared list, passing max as the limit.
            queue.doBrowse(messages,max);
        }
        else if (dest instanceof Topic)
        {
            try
            {
                // Topic messages are read back from the destination's message store through a
                // recovery listener, so only stored messages appear in the result.
                dest.getMessageStore().recover(new MessageRecoveryListener()
                {
                    @Override
                    public boolean recoverMessage(Message message) throws Exception
                    {
                        // Every recovered message is kept, and returning true asks the store to
                        // continue.
                        messages.add(message);
                        return true;
                    }

                    @Override
                    public boolean recoverMessageReference(MessageId ref) throws Exception
                    {
                        // References without a loaded message are not collected.
                        return false;
                    }

                    @Override
                    public boolean hasSpace()
                    {
                        // Recovery stops offering messages once the list holds max entries.
                        return messages.size()<max;
                    }

                    @Override
                    public boolean isDuplicate(MessageId ref)
                    {
                        return false;
                    }
                });
            }
            catch (Throwable ex)
            {
                // Throwable is caught, so any failure during recovery leaves whatever was
                // collected so far.
                LOG.trace("Coule not browse messages from topic '{}': {}",dest,ex);
            }
        }
        // Filters are applied after the cap, so with max 400 and only 3 matches among those 400,
        // the result holds 3 even if more matching messages lie beyond them.
        if (filters!=null && !filters.isEmpty())
        {
            List<Message> filtered=new ArrayList<Message>(messages.size());
            for (Message message : messages)
            {
                try
                {
                    boolean matches=true;
                    for (MessageFilter f : filters)
                    {
                        // A message is kept only if every filter matches; the first failing filter
                        // stops checking that message.
                        if (!f.match((ActiveMQMessage)message))
                        {
                            matches=false;
                            break;
                        }
                    }
                    if (matches)
                    {
                        filtered.add(message);
                        // With a positive countMax, filtering stops as soon as that many matches
                        // have been kept.
                        if (countMax>0 && filtered.size()>=countMax) break;
                    }
                }
                catch (Exception ex)
                {
                    // A filter that throws excludes only the message it was checking; the loop
                    // continues with the next one.
                    LOG.trace("Exception ignored while filtering message {}: {}",message,ex);
                }
            }
            return filtered;
        }
        return messages;
    }
    
    /**
     * Retrieves the message from given destination.
     * @return {@code null} if not found
     */
    public Message getMessage(byte destinationType, String queueName, final String messageId)
    {
        // Up to four lookups are tried in order, each catching its own failures, and the first one
        // that finds the message returns it.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        Destination dest=getDestination(regionBroker,destinationType,queueName);
        if (dest==null) return null;
        try
        {
            // First lookup: fetch from the destination's message store by id.
            Message message=dest.getMessageStore().getMessage(new MessageId(messageId));
            if (message!=null) return message;
        }
        catch (Throwable ex)
        {
            LOG.trace("Coule not get message from store",ex);
        }
        
        try
        {
            if (dest instanceof Queue)
            {
                // Second lookup: a queue's own message references, or a topic's loadMessage.
                QueueMessageReference ref=((Queue)dest).getMessage(messageId);
                if (ref!=null) return ref.getMessage();
            }
            else if (dest instanceof Topic)
            {
                Message loaded=((Topic)dest).loadMessage(new MessageId(messageId));
                if (loaded!=null) return loaded;
            }
        }
        catch (Throwable ex)
        {
            LOG.trace("Coule not get message from destination",ex);
        }
        
        // Third lookup: a full recovery scan of the store, comparing each message id's string form
        // with messageId.
        final List<Message> found=new ArrayList<Message>(1);
        try
        {
            dest.getMessageStore().recover(new MessageRecoveryListener()
            {
                @Override
                public boolean recoverMessage(Message message) throws Exception
                {
                    // The isEmpty check keeps only the first matching message; every message
                    // returns true so recovery can continue until hasSpace turns false.
                    if (found.isEmpty() && messageId.equals(message.getMessageId().toString()))
                    {
                        found.add(message);
                    }
                    return true;
                }
                
                @Override
                public boolean recoverMessageReference(MessageId ref) throws Exception
                {
                    return false;
                }

                @Override
                public boolean hasSpace()
                {
                    // Becomes false once one message is found, which lets the store stop recovery
                    // early.
                    return found.isEmpty();
                }

                @Override
                public boolean isDuplicate(MessageId ref)
                {
                    return false;
                }
            });
        }   
        catch (Throwable ex)
        {
            LOG.trace("Coule not get message using store recovery",ex);
        }
        
        try
        {
            // Fourth lookup, for topics only and only if the scan found nothing: the messages held
            // by the topic's subscription recovery policy.
            if (found.isEmpty() && dest instanceof Topic)
            {
                SubscriptionRecoveryPolicy subs=((Topic)dest).getSubscriptionRecoveryPolicy();
                Message[] browse=subs.browse(dest.getActiveMQDestination());
                for (Message m : browse)
                {
                    if (messageId.equals(m.getMessageId().toString()))
                    {
                        found.add(m);
                        break;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            LOG.trace("Coule not get message from topic subscription recovery",ex);
        }
        
        // found holds at most one message, since both the recovery listener and the loop above
        // stop adding after the first match.
        if (!found.isEmpty()) return found.get(0);
        return null;
    }
    
    /**
     * Removes the message having the given destinatoin type, name and message id.
     * @return {@code true} when the message was removed and {@code false} otherwise
     */
    public boolean removeMessage(byte destinationType, String queueName, String messageId)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return false;
        Destination dest=getDestination(regionBroker,destinationType,queueName);
        if (dest==null) return false;
        // Only queues support removal here; a topic or other destination gives false.
        if (!(dest instanceof Queue)) return false;
        try
        {
            // Any exception during removal is swallowed and reported as false.
            return ((Queue)dest).removeMessage(messageId);
        }
        catch (Exception ex)
        {
        }
        return false;
    }
    
    /**
     * Send a message to a given destination.
     * @param destinationType type of the destination associated to the message
     * @param queueName name of the destination associated to the message
     * @param message message to create
     * @return the sent message. Returns {@code null} if the broker is not available
     *     or the message type is not supported.
     * @throws JMSException couldn't create the message due to incompatible data
     */
    public ActiveMQMessage sendMessage(byte destinationType, String queueName, BrokerMessage message) throws JMSException
    {
        // Returns null when the broker is unavailable, or later when the message type is neither
        // BINARY nor TEXT.
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        ActiveMQConnectionFactory cFactory=broker.createConnectionFactory();
        Connection c=cFactory.createConnection();
        c.start();
        try
        {
            Session session=c.createSession(false,Session.AUTO_ACKNOWLEDGE);
            try
            {
                javax.jms.Destination jmsDestination;
                javax.jms.Destination jmsReplyTo;
                String replyToStr=message.getJMSReplyTo();
                // This is a bit test: a type byte sharing any bit with QUEUE_TYPE sends to a
                // queue, every other value to a topic, and a non-empty reply-to name is made the
                // same kind.
                if ((destinationType&ActiveMQDestination.QUEUE_TYPE)!=0)
                {
                    jmsDestination=session.createQueue(queueName);
                    jmsReplyTo=replyToStr==null || replyToStr.isEmpty()?null:session.createQueue(replyToStr);
                }
                else
                {
                    jmsDestination=session.createTopic(queueName);
                    jmsReplyTo=replyToStr==null || replyToStr.isEmpty()?null:session.createTopic(replyToStr);
                }
                MessageProducer producer=session.createProducer(jmsDestination);
                try
                {
                    ActiveMQMessage jmsMessage;
                    // Content may be a byte array, a String or any other object; null content
                    // leaves the body empty.
                    Object content=message.getMessageData();
                    switch(message.getMessageType())
                    {
                    case BINARY:
                        ActiveMQBytesMessage byteMessage=(ActiveMQBytesMessage)session.createBytesMessage();
                        if (content!=null)
                        {
                            byte[] data;
                            if (content instanceof byte[]) data=(byte[])content;
                            else if (content instanceof String)
                            {
                                byte[] tmp;
                                try
                                {
                                    // String content is first passed to Decoder.decode; if that
                                    // throws, the string's bytes in the platform default charset
                                    // are written instead.
                                    tmp=Decoder.decode((String)content);
                                }
                                catch (Exception ex)
                                {
                                    tmp=((String)content).getBytes();
                                }
                                data=tmp;
                            }
                            else data=content.toString().getBytes();
                            byteMessage.writeBytes(data);
                        }
                        jmsMessage=byteMessage;
                        break;
                    case TEXT:
                        ActiveMQTextMessage textMessage=(ActiveMQTextMessage)session.createTextMessage();
                        if (content!=null)
                        {
                            if (content instanceof byte[])
                            {
                                // A byte array becomes text using the platform default charset;
                                // any other object uses its toString.
                                textMessage.setText(new String((byte[])content));
                            }
                            else
                            {
                                textMessage.setText(content.toString());
                            }
                        }
                        jmsMessage=textMessage;
                        break;
                    default:
                        // Returning here still runs the finally blocks, which close the producer,
                        // session and connection.
                        return null;
                    }
                    
                    // The servlet helper runs before properties and reply-to are set, so those
                    // later settings are applied on top of whatever it filled in.
                    AMARestServlet.fillMessageFromBrokerMessage(jmsMessage,message);
                    Map<String, ?> objectProperties=message.jmsPropertiesToObjectProperties();
                    if (objectProperties!=null) jmsMessage.setProperties(objectProperties);
                    if (jmsReplyTo!=null) jmsMessage.setJMSReplyTo(jmsReplyTo);
        
                    // JMS send stamps expiration from the producer's time to live, so the absolute
                    // expiration is turned back into a duration: expiration now+5000 gives 5000
                    // ms, and one already in the past gives 1 ms instead of 0, which would mean no
                    // expiry.
                    if (jmsMessage.getJMSExpiration()>0) producer.setTimeToLive(Math.max(1L,jmsMessage.getJMSExpiration()-System.currentTimeMillis()));
                    // Zero values leave the producer's defaults, since send also stamps delivery
                    // mode and priority from the producer.
                    if (message.getJMSDeliveryMode()!=0) producer.setDeliveryMode(jmsMessage.getJMSDeliveryMode());
                    if (jmsMessage.getJMSPriority()!=0) producer.setPriority(jmsMessage.getJMSPriority());
                    
                    producer.send(jmsMessage);
                    if (session.getTransacted()) session.commit();
                    return jmsMessage;
                }
                finally
                {
                    // Close errors of producer, session and connection are swallowed so they
                    // cannot replace the method's result or exception.
                    try
                    {
                        producer.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            finally
            {
                try
                {
                    session.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        finally
        {
            try
            {
                c.stop();
            }
            catch (Exception ex)
            {
            }
            try
            {
                c.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    /**
     * Cancels all messages for the given type and queue.
     * @param type one of {@link ActiveMQDestination#QUEUE_TYPE},
     *     {@link ActiveMQDestination#TEMP_QUEUE_TYPE}, {@link ActiveMQDestination#TOPIC_TYPE}
     *     or {@link ActiveMQDestination#TEMP_TOPIC_TYPE}.
     */
    public void purge(byte type, String queueName)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return;
        // Only an existing queue is purged; a missing destination, a non-queue or a purge failure
        // all end silently.
        Destination destination=getDestination(regionBroker,type,queueName);
        if (destination==null) return;
        if (!(destination instanceof Queue)) return;
        try
        {
            ((Queue)destination).purge();
        }
        catch (Exception ex)
        {
            LOG.trace("Failed to purge queue '{}': {}",queueName,ex);
        }
    }

    /**
     * Moves a message to another queue.
     * @return {@code true} if move was successful
     */
    public boolean moveMessage(String sourceName, String messageId, String destinationName)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return false;
        // Both names are looked up as plain queues, so a temp queue is never found here; a missing
        // source or target gives false.
        Destination origin=getDestination(regionBroker,ActiveMQDestination.QUEUE_TYPE,sourceName);
        if (!(origin instanceof Queue)) return false;
        Destination dest=getDestination(regionBroker,ActiveMQDestination.QUEUE_TYPE,destinationName);
        if (!(dest instanceof Queue)) return false;
        try
        {
            Queue queue=(Queue)origin;
            // The message must currently be referenced by the source queue, otherwise the move
            // returns false.
            QueueMessageReference reference=queue.getMessage(messageId);
            if (reference==null) return false;
            // The move runs under a connection context obtained from the region broker through
            // BrokerSupport, and its own result is returned.
            return queue.moveMessageTo(BrokerSupport.getConnectionContext(regionBroker),reference,dest.getActiveMQDestination());
        }
        catch (Exception ex)
        {
            LOG.trace("Failed to move message from queue '{}' to queue '{}': {}",sourceName,destinationName,ex);
        }
        return false;
    }

    /**
     * Copies a message to another queue.
     * @return {@code true} if copy was successful
     */
    public boolean copyMessage(String sourceName, String messageId, String destinationName)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return false;
        Destination origin=getDestination(regionBroker,ActiveMQDestination.QUEUE_TYPE,sourceName);
        if (!(origin instanceof Queue)) return false;
        Destination dest=getDestination(regionBroker,ActiveMQDestination.QUEUE_TYPE,destinationName);
        if (!(dest instanceof Queue)) return false;
        try
        {
            // Unlike moveMessage, the copy is requested by message id directly, without fetching
            // the reference first.
            return ((Queue)origin).copyMessageTo(BrokerSupport.getConnectionContext(regionBroker),messageId,
                    dest.getActiveMQDestination());
        }
        catch (Exception ex)
        {
            LOG.trace("Failed to move message from queue '{}' to queue '{}': {}",sourceName,destinationName,ex);
        }
        return false;
    }
    
    /**
     * Gets consumers of give destination only.
     * @param destinationType one of {@link ActiveMQDestination#QUEUE_TYPE},
     *     {@link ActiveMQDestination#TEMP_QUEUE_TYPE}, {@link ActiveMQDestination#TOPIC_TYPE}
     *     or {@link ActiveMQDestination#TEMP_TOPIC_TYPE}.
     */
    public List<ConsumerInfo> getConsumers(byte destinationType, String destinationName)
    {
        RegionBroker regionBroker=getRegionBroker();
        // Returns null when the broker is unavailable or the destination does not exist, and a
        // possibly empty list otherwise.
        if (regionBroker==null) return null;
        Destination dest=getDestination(regionBroker,destinationType,destinationName);
        if (dest==null) return null;
        List<ConsumerInfo> consumers=new ArrayList<>();
        try
        {
            for (Subscription sub : dest.getConsumers())
            {
                ConsumerInfo consumer=ConsumerInfo.build(dest,sub);
                // ConsumerInfo.build may return null for a subscription; such entries are skipped.
                if (consumer!=null) consumers.add(consumer);
            }
        }
        catch (Exception ex)
        {
            // An exception stops the listing; consumers collected before it are still returned.
            LOG.trace("Error while getting consumers of '{}'",dest,ex);
        }
        return consumers;
    }
    
    /**
     * Gets information about specific connection.
     */
    public ConnectionInfo getConnection(final String connectionId)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        try
        {
            org.apache.activemq.broker.Connection client=null;
            // Linear search over the broker's clients; the first connection whose id equals
            // connectionId is used, and none gives null.
            for (org.apache.activemq.broker.Connection c : regionBroker.getClients())
            {
                if (c.getConnectionId().equals(connectionId))
                {
                    client=c;
                    break;
                }
            }
            if (client==null) return null;
            ConnectionInfo info=new ConnectionInfo();
            info.setActive(client.isActive());
            info.setBlocked(client.isBlocked());
            info.setConnected(client.isConnected());
            info.setConnectionId(connectionId);
            info.setDispatchQueueSize(client.getDispatchQueueSize());
            info.setRemoteAddress(client.getRemoteAddress());
            info.setSlow(client.isSlow());
            
            List<ConsumerInfo> consumers=new ArrayList<>();
            info.setConsumers(consumers);
            // Each destination is scanned once even if several consumers of the connection use it,
            // which keeps its subscriptions from being listed twice.
            HashSet<Destination> done=new HashSet<>();
            for (ConnectionState connectionState : regionBroker.getConnectionStates().values())
            {
                // Connection states are selected by comparing their client id with the
                // connectionId argument.
                if (!connectionState.getInfo().getClientId().equals(connectionId)) continue;
                for (SessionState session : connectionState.getSessionStates())
                {
                    for (ConsumerState consumer : session.getConsumerStates())
                    {
                        org.apache.activemq.command.ConsumerInfo consumerInfo=consumer.getInfo();
                        // The region broker resolves the consumer's destination to a set of
                        // destinations, and each is checked against the done set.
                        for (Destination dest : regionBroker.getDestinations(consumerInfo.getDestination()))
                        {
                            if (done.contains(dest)) continue;
                            done.add(dest);
                            List<Subscription> subs;
                            if (dest instanceof Queue)
                            {
                                subs=((Queue)dest).getConsumers();
                            }
                            else if (dest instanceof Topic)
                            {
                                subs=((Topic)dest).getConsumers();
                            }
                            else continue;
                            for (Subscription s : subs)
                            {
                                // Only subscriptions whose connection context has a client id
                                // equal to connectionId are reported.
                                if (!s.getContext().getClientId().equals(connectionId)) continue;
                                ConsumerInfo c=ConsumerInfo.build(dest,s);
                                if (c!=null) consumers.add(c);
                            }
                        }
                    }
                }
            }
            return info;
        }
        catch (Exception ex)
        {
            // Any exception while scanning makes the method return null, not a partly filled
            // result.
            LOG.trace("Error caught while fetching connection '{}': {}",connectionId,ex);
        }
        return null;
    }
    
    /**
     * Gets consumer information for all consumers. Broker related consumers are omitted
     * unless {@code includeBrokerConsumers} is set.
     */
    public List<ConsumerInfo> getAllConsumers(boolean includeBrokerConsumers)
    {
        RegionBroker regionBroker=getRegionBroker();
        if (regionBroker==null) return null;
        List<ConsumerInfo> consumers=new ArrayList<>();
        try
        {
            // Shared across all connections so each destination's subscriptions are listed once,
            // however many consumers point to it.
            HashSet<Destination> done=new HashSet<>();
            for (ConnectionState connectionState : regionBroker.getConnectionStates().values())
            {
                for (SessionState session : connectionState.getSessionStates())
                {
                    for (ConsumerState consumer : session.getConsumerStates())
                    {
                        org.apache.activemq.command.ConsumerInfo consumerInfo=consumer.getInfo();
                        for (Destination dest : regionBroker.getDestinations(consumerInfo.getDestination()))
                        {
                            if (done.contains(dest)) continue;
                            done.add(dest);
                            List<Subscription> subs;
                            if (dest instanceof Queue)
                            {
                                subs=((Queue)dest).getConsumers();
                            }
                            else if (dest instanceof Topic)
                            {
                                subs=((Topic)dest).getConsumers();
                            }
                            else continue;
                            for (Subscription s : subs)
                            {
                                ConsumerInfo c=ConsumerInfo.build(dest,s);
                                // A consumer is included when includeBrokerConsumers is set, when
                                // its context has wire format information, or when its client id
                                // starts with "ID:"; a null ConsumerInfo is always skipped.
                                if (c!=null && (includeBrokerConsumers || 
                                        s.getContext().getWireFormatInfo()!=null ||
                                        c.getClientId().startsWith("ID:")))
                                {
                                    consumers.add(c);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An exception stops the scan; consumers collected so far are still returned.
            LOG.trace("Error while getting all consumers",ex);
        }
        return consumers;
    }
    
}
