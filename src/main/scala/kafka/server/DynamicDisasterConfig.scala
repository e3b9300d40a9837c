/*
 * Lets a running broker switch cluster read-only mode without restart, by registering one
 * reconfigurable key and passing its new value to the replica manager.
 */
package kafka.server

import kafka.utils.Logging

import scala.collection.Set

class DynamicDisasterConfig(replicaManager: ReplicaManager) extends BrokerReconfigurable with Logging {

  override def reconfigurableConfigs: Set[String] = {
    Set(KafkaConfig.ClusterReadonlyEnable)
  }

  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {
  }

  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {
    // Only the new flag value is passed on; the old config is not compared.
    replicaManager.brokerConfigUpdated(newConfig.getClusterReadonlyEnable)
  }

}
