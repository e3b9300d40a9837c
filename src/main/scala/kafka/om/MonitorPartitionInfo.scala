/*
 * Looks up every partition of one topic in ZooKeeper and records each partition's leader broker id
 * and host, plus its replica ids and hosts, writing "none" where no leader is set or a broker is
 * not live. getPartitionInfo opens a ZooKeeper client and maps live brokers to their PLAINTEXT
 * endpoints. It then walks the partitions in ascending id order and closes the client in finally.
 * Errors are logged rather than thrown, so callers get whatever list was built before the failure,
 * possibly empty.
 */
package kafka.om

import java.util

import kafka.utils.Logging
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.security.auth.SecurityProtocol

object MonitorPartitionInfo extends Logging {

  /**
   * Both timeouts are in milliseconds and are only used to open the client in getPartitionInfo.
   */
  val zkSessionTimeoutMs = 30000
  val zkConnectionTimeoutMs = 30000

  /**
   * replicas and replicasAddress are comma-joined in assignment order, e.g. replicas "1,2,3" gives
   * replicasAddress "h1,none,h3" when broker 2 is not live.
   */
  case class PartitionInfo(partitionId: Int, leader: String, leaderAddress: String, replicas: String,  replicasAddress: String)

  def getPartitionInfo( zooKeeperConnect: String, topic: String) = {
    val retPartitionInfoList = new util.ArrayList[PartitionInfo]()
    val kafkaZkClient = OmUtil.initKafkaZkClient(zooKeeperConnect, false, zkSessionTimeoutMs, zkConnectionTimeoutMs)
    try {
      // broker id -> PLAINTEXT endpoint node of every live broker
      val liveBrokerMap = kafkaZkClient.getAllBrokersInCluster.map(bk => (bk.id, bk.getNode(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)))).toMap
      kafkaZkClient.getPartitionAssignmentForTopics(Set(topic)).get(topic) match {
        case Some(partitions) =>
          // Sorting by partition id makes the returned list ascending, e.g. partitions 2,0,1 come
          // back as 0,1,2.
          val sorted = partitions.toList.sortWith((m1, m2) => m1._1 < m2._1)
          for ((partitionId, assignedReplicas) <- sorted) {
            var leaderId = "none"
            var leaderHostName = "none"
            val leader = kafkaZkClient.getLeaderForPartition(new TopicPartition(topic, partitionId))
            leader match {
              case Some(id) =>
                leaderId = id.toString
                liveBrokerMap.get(id) match {
                  case Some(node) =>
                    leaderHostName = node.get.host
                  case None =>
                    leaderHostName = "none"
                }
              case None =>
                leaderId = "none"
                leaderHostName = "none"
            }
            val replicasHost = assignedReplicas.replicas.map(replica => {
              if(liveBrokerMap.contains(replica)) {
                liveBrokerMap.get(replica).get.get.host
              } else {
                "none"
              }
            }).toSeq
            val partitionInfo = PartitionInfo(partitionId, leaderId, leaderHostName, assignedReplicas.replicas.mkString(","), replicasHost.mkString(","))
            retPartitionInfoList.add(partitionInfo)
          }
        case None =>
          error(s"Topic " + topic + " doesn't exist!")
      }
    } catch {
      case e: Throwable =>
        error("Error while executing topic command : " + e.getMessage)
    } finally {
      // Runs on success, on a missing topic and after a caught error.
      kafkaZkClient.close()
    }
    retPartitionInfoList
  }

}
