/*
 * Turns Redis key deletions in one configured database into Spring application events. The
 * registration hook subscribes this listener to that database's key-event "del" channel. Each
 * message received there is wrapped in a RedisKeyExpiredEvent holding the message body and handed
 * to the injected publisher. The hook reads redisProperties, so it must run only after that field
 * has been injected.
 */
package com.lorveno.heimdall.plugins.redis.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.core.RedisKeyExpiredEvent;
import org.springframework.data.redis.listener.KeyspaceEventMessageListener;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;
import org.springframework.lang.Nullable;

public class RedisKeyDeletedEventMessageListener extends KeyspaceEventMessageListener implements ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(RedisKeyDeletedEventMessageListener.class);

    /**
     * Stays null until setApplicationEventPublisher runs; until then, incoming messages are
     * dropped without any error.
     */
    @Nullable
    private ApplicationEventPublisher publisher;

    @Autowired
    private RedisProperties redisProperties;

    /**
     * Creates new listener for {@code __keyevent@<database>__:del} messages of the configured redis database.
     *
     * @param listenerContainer must not be {@literal null}.
     */
    public RedisKeyDeletedEventMessageListener(RedisMessageListenerContainer listenerContainer) {
        super(listenerContainer);
    }

    @Override
    protected void doRegister(RedisMessageListenerContainer listenerContainer) {
        // With database 0, the pattern becomes "__keyevent@0__:del", so deletions in any other
        // database are not heard.
        String topicPattern = "__keyevent@"+redisProperties.getDatabase()+"__:del";
        Topic topic = new PatternTopic(topicPattern);
        log.info("Register redis key del event listener, topic pattern: {}", topicPattern);
        listenerContainer.addMessageListener(this, topic);
    }

    @Override
    protected void doHandleMessage(Message message) {
        // The body is handed on unchanged as the event's source, so listeners for
        // RedisKeyExpiredEvent also receive these deletions.
        publishEvent(new RedisKeyExpiredEvent(message.getBody()));
    }

    protected void publishEvent(RedisKeyExpiredEvent event) {
        if (publisher != null) {
            publisher.publishEvent(event);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.context.ApplicationEventPublisherAware#setApplicationEventPublisher(org.springframework.context.ApplicationEventPublisher)
     */
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        // Spring calls this for ApplicationEventPublisherAware beans, giving publishEvent
        // somewhere to send events.
        publisher = applicationEventPublisher;
    }
}
