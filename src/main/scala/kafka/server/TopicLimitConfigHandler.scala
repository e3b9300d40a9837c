package kafka.server

import java.util.Properties

/**
  * The TopicLimitConfigHandler will process topic-limit config change notification.
  */
  class TopicLimitConfigHandler(private val quotaManagers: QuotaFactory.QuotaManagers) extends QuotaConfigHandler(quotaManagers) with ConfigHandler {

    def processConfigChanges(topic: String, config: Properties): Unit = {
      // Passes None first, so the update is keyed only by topic.
      updateQuotaConfig(None,Some(topic),config)
    }

  }
