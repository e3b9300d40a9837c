package kafka.om

import kafka.utils.Logging
import kafka.zk.KafkaZkClient
import org.apache.kafka.common.{KafkaException, TopicPartition}

/**
  * Checks that a broker has completed its start-up: its id is registered and it is in the ISR of all its partitions.
  */
object checkBrokerStartComplete extends Logging {

  val ARG_COUNT = 5
  var kafkaZkClient: KafkaZkClient = null
  var exitCode = 0

  def main(args: Array[String]): Unit = {
    if (args.length != ARG_COUNT) {
      error("ERROR: args count is invalid.")
      // Exits before the client exists, so there is nothing to close.
      System.exit(1)
    }

    try {
      val zkConnect: String = args(0)
      val zkSessionTimeoutMs: Int = args(1).toInt
      val zkConnectionTimeoutMs: Int = args(2).toInt
      val zkEnableSecureAcls: Boolean = args(3).toBoolean
      val brokerInstanceId: Int = args(4).toInt

      kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls,
        zkSessionTimeoutMs, zkConnectionTimeoutMs)

      // 1. check identifier:
      val brokerIds = kafkaZkClient.getSortedBrokerList
      info(s"Checking broker id: ${brokerInstanceId}")

      if (!brokerIds.contains(brokerInstanceId)) {
        error("Checked broker id path failed. BrokerIds: %s, brokerInstanceId: %s".format(brokerIds.mkString(","), brokerInstanceId))
        throw new KafkaException(s"The broker id path is not Exists.")
      }
      info("Checked broker id path success.")

      // 2. check partitions ISR:
      if (!checkPartitionsISR(kafkaZkClient, brokerInstanceId)) {
        throw new KafkaException(s"The current broker is not all replicas in the partition's ISR.")
      }
      info("Checked partitions ISR success.")

    } catch {
      case e: Throwable => {
        error("Fail to check Broker start complete.", e)
        exitCode = 1
      }
    } finally {
      if (kafkaZkClient != null) {
        kafkaZkClient.close()
      }
      // Exiting here runs after the client is closed and gives 0 only when both checks passed. Any
      // Throwable, including a bad argument, sets 1.
      System.exit(exitCode)
    }
  }

  /**
    * Checks that the current broker is in each of its partitions' ISR lists.
    *
    * @param kafkaZkClient Kafka zookeeper client.
    * @param id The broker id to check.
    * @return Whether the current broker is in each of its partitions' ISR lists.
    */
  private def checkPartitionsISR(kafkaZkClient: KafkaZkClient, id: Int): Boolean = {
    println("To check partitions isr list.")
    val allTopics = kafkaZkClient.getAllTopicsInCluster()
    for ((topic, partitions) <- kafkaZkClient.getPartitionAssignmentForTopics(allTopics)) {
      for (partitionAssign <- partitions) {
        val partition = partitionAssign._1
        val replicas = partitionAssign._2.replicas //AR
        // Partitions that do not list this broker as a replica are skipped. A broker with no
        // replicas at all passes.
        if (replicas.contains(id)) {
          var isr = List.empty[Int]
          kafkaZkClient.getTopicPartitionState(new TopicPartition(topic, partition)) match {
            case Some(leaderIsrAndControllerEpoch) if (leaderIsrAndControllerEpoch != null) =>
              isr = leaderIsrAndControllerEpoch.leaderAndIsr.isr
            // A partition with no stored state keeps an empty ISR, so it counts as the broker
            // being out of the ISR.
            case _ =>
          }
          println("Topic: %s  Partition: %s  Replicas: %s  Isr: %s.".format(topic, partition, replicas.mkString(","), isr.mkString(",")))
          if (!isr.contains(id)) {
            // Stops at the first partition that fails, so later partitions are neither checked nor
            // printed.
            return false
          }
        }
      }
    }
    return true
  }
}
