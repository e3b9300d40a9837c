/*
 * Run on the broker that is currently controller in a cluster of more than one broker, this scans
 * every topic's partition assignments in ZooKeeper and raises one alarm naming each topic with any
 * single-replica partition. Once the five arguments are present, it always closes the ZooKeeper
 * client and exits with status 0, even after a failure.
 */
package kafka.om

import kafka.utils.Logging

import scala.collection.mutable

object checkSingleReplication extends Logging{

  val ALARM_ID = "38010"
  val ALARM_LEVEL = 2
  val ARG_COUNT = 5

  /**
   * Kept as a field so the finally block can close it; it stays null if initialization throws.
   */
  var kafkaZkClient : kafka.zk.KafkaZkClient = null

  def main(args: Array[String]): Unit = {
    // Expected order: connect string, session timeout ms, connection timeout ms, secure-ACL flag,
    // this broker's id.
    if (args.length != ARG_COUNT) {
      error("ERROR: args count is invalid.")
      System.exit(1)
    }

    try {
      val zkConnect = args(0)
      val zkSessionTimeoutMs = args(1).toInt
      val zkConnectionTimeoutMs = args(2).toInt
      val zkEnableSecureAcls = args(3).toBoolean
      val brokerInstanceId = args(4).toInt

      kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)

      // -1 stands in when no controller is registered.
      val controllerId: Int = kafkaZkClient.getControllerId.getOrElse(-1)
      info("The controllerId is : " + controllerId + ", and this broker id is " + brokerInstanceId)

      // when there is at least two brokers, and this broker is the active controller, do the check
      if (kafkaZkClient.getAllBrokersInCluster.size > 1 && controllerId == brokerInstanceId) {

        // A set, so a topic with several single-replica partitions is named once.
        val alarmTopics = mutable.Set.empty[String]

        val allTopics = kafkaZkClient.getAllTopicsInCluster()
        kafkaZkClient.getPartitionAssignmentForTopics(allTopics).foreach(topicPartitionAssignments =>{
          val topic = topicPartitionAssignments._1
          topicPartitionAssignments._2.foreach(partitionAssign => {
            val partition = partitionAssign._1
            val replicas = partitionAssign._2.replicas
            if(replicas.size == 1){
              info("SingleReplicationTopic find: topicName: %s, partition: %s, replicas: %s".format(topic, partition, replicas.mkString(",")))
              alarmTopics.add(topic)
            }
          })
        })

        if(!alarmTopics.isEmpty) {
          // For example, topics a and b give "Broker;a,b".
          val location = "Broker;%s".format(alarmTopics.mkString(","))
          OmUtil.sendAlarm(ALARM_ID, 0, ALARM_LEVEL, location)
        }
      }
    } catch {
      // Parse and ZooKeeper errors are only logged, and no alarm is sent.
      case e: Throwable =>
        error("Fail to check single replication partition.", e)
    } finally {
      if (kafkaZkClient!=null) {
        kafkaZkClient.close()
      }
      System.exit(0)
    }
  }

}
