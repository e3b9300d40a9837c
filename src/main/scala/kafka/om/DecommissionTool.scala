/*
 * Reads each registered broker's ZooKeeper registration JSON into a string-keyed map and picks out
 * the ids whose decommissioned or recommissioned field is true. Both listing methods walk
 * getSortedBrokerList, call getBrokerInfoMap for each id, and return the matching ids in that
 * sorted order.
 */
package kafka.om

import kafka.utils.Json
import kafka.zk.{BrokerIdZNode, KafkaZkClient}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object DecommissionTool {

  /**
    * Get decommissioned brokers.
    */
  def getAllDecommissionedBrokersInCluster(kafkaZKClient: KafkaZkClient): Seq[Int] = {
    val decommissionedBrokerIds = ListBuffer[Int]()
    kafkaZKClient.getSortedBrokerList.map {
      x => getBrokerInfoMap(kafkaZKClient, x)
    }.foreach(m => {
      m.get("decommissioned") match {
        // toBoolean accepts only true or false in any letter case, so any other text here throws
        // IllegalArgumentException and aborts the whole listing.
        case Some(value) => if (value.toString.toBoolean) {
          m.get("brokerId") match {
            case Some(brokerId) => decommissionedBrokerIds += brokerId.toString.toInt
            case None =>
          }
        }
        case None =>
      }
    })

    decommissionedBrokerIds
  }

  /**
    * Get recommissioned brokers.
    */
  def getAllRecommissionedBrokersInCluster(kafkaZKClient: KafkaZkClient): Seq[Int] = {
    val recommissionedBrokerIds = ListBuffer[Int]()
    kafkaZKClient.getSortedBrokerList.map {
      x => getBrokerInfoMap(kafkaZKClient, x)
    }.foreach(m => {
      m.get("recommissioned") match {
        case Some(value) => if (value.toString.toBoolean) {
          m.get("brokerId") match {
            case Some(brokerId) => recommissionedBrokerIds += brokerId.toString.toInt
            case None =>
          }
        }
        case None =>
      }
    })

    recommissionedBrokerIds
  }

  /**
    * Get broker info map.
    */
  def getBrokerInfoMap(kafkaZkClient: KafkaZkClient, brokerId: Int): mutable.Map[String, Any] = {
    val ret: mutable.Map[String, Any] = new mutable.HashMap()
    // This is set before the JSON fields are copied in, so a brokerId field in the znode data
    // overwrites this string.
    ret += ("brokerId" -> brokerId.toString)
    // If the znode is absent, or its bytes do not parse as JSON, the returned map holds only
    // brokerId.
    kafkaZkClient.getDataAndStat(BrokerIdZNode.path(brokerId))._1 match {
      case Some(bytesBrokerInfo) => {
        Json.parseBytes(bytesBrokerInfo).foreach(js =>
          js.asJsonObject.iterator.foreach(field =>
            ret += (field._1 -> field._2)
          )
        )
      }
      case None =>
    }
    ret
  }

}
