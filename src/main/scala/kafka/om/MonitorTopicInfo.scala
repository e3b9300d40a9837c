/*
 * Builds a summary of the cluster's user topics from ZooKeeper, giving each one's partition count,
 * replication factor and a comma-joined config string in which sensitive values are masked.
 * getTopicInfo opens its own ZooKeeper client, reads the topic names, partition assignments and
 * all topic configs, then drops internal topics and the two metrics topics. The client is closed
 * in finally, and any error is only logged, so callers get whatever was collected before the
 * failure.
 */
package kafka.om

import kafka.controller.ReplicaAssignment
import kafka.utils.Logging
import kafka.zk.AdminZkClient
import org.apache.kafka.common.internals.Topic

import scala.jdk.CollectionConverters._

/**
 * 获取KafkaTopic的相关信息
 */
object MonitorTopicInfo extends Logging {

  val DEFAULT_METRICS_TOPIC_NAME = "__default_metrics"
  val KAFKA_METRIC_TOPIC_NAME = "__KafkaMetricReport"
  val ENCRYPTION_EEK_VALUE = "material"
  val ENCRYPTION_EEK_HIDDEN_VALUE = "******"

  case class TopicInfo(topicName: String,partitionCount:Int,replicationFactor:Int,topicConfig:String)

  def getTopicInfo(zooKeeperConnect: String) = {
    val retTopicInfoList = new java.util.ArrayList[TopicInfo]()

    debug(s"$zooKeeperConnect")
    val kafkaZkClient = OmUtil.initKafkaZkClient(zooKeeperConnect, isSecure = false);
    val adminZkClient = new AdminZkClient(kafkaZkClient)
    try {
      // 获取Kafka集群中所有的Topic
      val allTopics: Set[String] = kafkaZkClient.getAllTopicsInCluster()

      if (allTopics.isEmpty) {
        info("There is no Topics in kafka.")
      }
      // 根据allTopics 获取 Topic Partition, replica副本分配情况
      val topicPartitionAssignments: scala.collection.Map[String, scala.collection.Map[Int, ReplicaAssignment]] = kafkaZkClient.getPartitionAssignmentForTopics(allTopics)

      // 获取Topic的配置信息
      val allTopicConfigs = adminZkClient.getAllTopicConfigs()
      topicPartitionAssignments.foreach(tpl => {
        val topic = tpl._1
        if (Topic.isInternal(topic) || topic.equals(DEFAULT_METRICS_TOPIC_NAME) || topic.equals(KAFKA_METRIC_TOPIC_NAME)) {
          // exclude internal and metrics topics
        } else {
          val assignment = tpl._2
          val numPartitions = assignment.size
          // Replication factor is read from one partition, the first in the assignment map's
          // iteration order.
          val replicationFactor = assignment.head._2.replicas.size
          val configs = allTopicConfigs.get(topic) match {
            // For example, properties {cleanup.policy=compact, k=xmaterialx} become
            // "cleanup.policy=compact,k=******"; entry order follows the properties' iteration.
            case Some(properties) if properties != null => properties.asScala.map { case (k, v) => k + "=" + hiddenValue(v)}.mkString(",")
            case None => ""
          }
          val retTopicInfo = TopicInfo(topic,numPartitions,replicationFactor,configs)
          retTopicInfoList.add(retTopicInfo)
        }
      })
    }
    catch {
      // Only the message is logged; the partly filled list is still returned below.
      case e: Throwable =>
        error("Error while executing topic command : " + e.getMessage)
    } finally {
      if (kafkaZkClient != null) {
        kafkaZkClient.close()
      }
    }
    retTopicInfoList
  }



  private def hiddenValue(configValue: String): String = {
    // A substring match, so any value containing the marker is hidden; null values pass through
    // unchanged.
    if (null != configValue && configValue.contains(ENCRYPTION_EEK_VALUE)) {
      ENCRYPTION_EEK_HIDDEN_VALUE
    } else {
      configValue
    }
  }

}
