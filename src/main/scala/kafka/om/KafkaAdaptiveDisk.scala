/*
 * A command-line job that lowers the retention.ms of each topic named on the command line by a
 * fixed share, at most once per ten-minute window per topic. main parses the arguments, opens a
 * KafkaZkClient and, for each topic, reads its node under /adaptive_disk. A missing node is
 * created; an existing node is rewritten only when its stored timestamp has gone stale. Either
 * way, the topic's retention is then cut, but never below the given minimum, and an alarm is sent.
 * main ends by closing the client and calling System.exit with exitCode.
 */
package kafka.om

import java.util.Properties

import kafka.server.ConfigType
import kafka.utils.Json
import kafka.zk.{AdminZkClient, KafkaZkClient}
import org.apache.kafka.common.utils.SystemTime

import scala.collection.JavaConverters._
import scala.collection.Map

object KafkaAdaptiveDisk extends kafka.utils.Logging {

  this.logIdent = this.getClass.toString()
  //exitCode=0代表操作成功
  var exitCode = 0
  val ALARM_TYPE = 2
  val ALARM_LEVEL = 4
  val ALARM_ID = "38003"

  var sysTime: SystemTime = new SystemTime()
  /**
   * Stays null until main opens the client, so the finally block must check it: parsing or client
   * setup can throw before the assignment.
   */
  var kafkaZkClient: KafkaZkClient = null

  val retentionTimePropName = "retention.ms"
  /**
   * 600,000 ms: a topic's node must be older than this before its retention is lowered again.
   */
  val periodMs = 10 * 60 * 1000L
  /**
   * Each reduction keeps 95% of the previous retention.
   */
  val reducedIntervalRatio = 0.05

  def main(args: Array[String]): Unit = {

    try {
      val (zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs, zkEnableSecureAcls, brokerInstanceId
      , miniRetentionTimeMs, defultRetentionTime, topicList) = parseArgs(args)
      kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)
      val adminZkClient = new AdminZkClient(kafkaZkClient)
      //清理逻辑
      val timestamp = sysTime.milliseconds.toString
      // Built once before the loop, so every topic in this run records the same brokerId and
      // timestamp.
      val currentTopicInfo: Map[String, String] = Map("brokerId" -> brokerInstanceId, "timestamp" -> timestamp)

      for (topic <- topicList) {

        val (topicData, topicStat) = kafkaZkClient.getDataAndStat(AdaptiveDiskZNode.path(topic))
        // True when the node was just created or its timestamp was stale; false leaves the topic's
        // retention untouched.
        val needUpdate = topicData match {
          case Some(topicInfo) => {
            //不是第一次创建zk节点
            val checkResult = checkNeedUpdate(topic, topicInfo)
            if(checkResult){
              // The update expects the zkVersion that was read. Its result is not checked, so the
              // retention change below still runs.
              kafkaZkClient.conditionalUpdatePath(AdaptiveDiskZNode.path(topic),
                Json.encodeAsBytes(currentTopicInfo.asJava), topicStat.getVersion)
              info(s"Begin update adaptive disk timestamp")
              info(s"Before update: ${format(topicInfo)}, After update: ${format(currentTopicInfo)}")
            }
            checkResult
          }
          case None => {
            //第一次创建zk节点
            info(s"KafkaAdaptiveDisk first create persistent path.")
            kafkaZkClient.createRecursive(AdaptiveDiskZNode.path(topic),
              Json.encodeAsBytes(currentTopicInfo.asJava))
            true
          }
        }
        //更新topic配置retention.ms
        if(needUpdate){
          // Uses the topic's own retention.ms override if it has one, else the default passed as
          // argument 6.
          val lastRetentionTime = getTopicRetentionTime(adminZkClient, topic, defultRetentionTime)
          if(lastRetentionTime <= miniRetentionTimeMs){
            info(s"The last retention time is not greater than the minimum retention time, no need to change.")
          }
          else{
            val changeToRetentionTime = caculateTopicRetentionTime(lastRetentionTime, miniRetentionTimeMs)
            changTopicRetentionConf(adminZkClient, topic, changeToRetentionTime)
            sendAlarm(topic, changeToRetentionTime)
          }
        }
      }
    } catch {
      case e: Throwable => {
        fatal(s"Fail to do adaptiveDisk check.", e)
        exitCode = 1
      }
    } finally {
      if (kafkaZkClient != null)
        kafkaZkClient.close()
      System.exit(exitCode)
    }
  }

  /**
   * Returns true only when more than periodMs has passed since the stored timestamp. Example:
   * stored 1,000,000 and now 1,700,000 gives a gap of 700,000 > 600,000, so true. Bytes that do
   * not parse as JSON leave the result false. A non-object or a missing timestamp throws, and
   * main's catch then exits with 1.
   */
  def checkNeedUpdate(topic: String, bytes: Array[Byte]): Boolean = {
    var checkResult = false
    Json.parseBytes(bytes).foreach { js =>
      val timestamp = js.asJsonObjectOption.get("timestamp").to[String].toLong
      val timeDiff = sysTime.milliseconds - timestamp
      if(timeDiff > periodMs){
        checkResult = true
      }
    }
    checkResult
  }

  /**
   * Example: last 86,400,000 × 0.95 gives 82,080,000; with a minimum of 83,000,000, max returns
   * 83,000,000.
   */
  def caculateTopicRetentionTime(lastRetentionTime: Long, miniRetentionTime: Long): Long = {
    val targetRetentionTime = (lastRetentionTime * (1.0 - reducedIntervalRatio)).toLong
    info(s"Caculate topic retention: lastTime ${lastRetentionTime}, targetTime ${targetRetentionTime}")
    math.max(targetRetentionTime, miniRetentionTime)
  }

  /**
   * Fetches the whole topic config and replaces only retention.ms, so other overrides are written
   * back unchanged.
   */
  def changTopicRetentionConf(adminZkClient: AdminZkClient, topic: String, retentionTime: Long): Unit = {
    val topicConfigProps: Properties = adminZkClient.fetchEntityConfig(ConfigType.Topic, topic)
    val oldConfig = format(topicConfigProps)
    topicConfigProps.setProperty(retentionTimePropName, retentionTime.toString)
    adminZkClient.changeTopicConfig(topic, topicConfigProps)
    info(s"KafkaAdaptiveDisk update topic ${topic} configs from ${oldConfig} to ${format(topicConfigProps)}.")
  }

  def getTopicRetentionTime(adminZkClient: AdminZkClient, topic: String, defultRetentionTime: Long): Long = {
    var lastRetentionTime = defultRetentionTime
    val configs = adminZkClient.fetchEntityConfig(ConfigType.Topic, topic)
    if (configs.containsKey(retentionTimePropName))
      lastRetentionTime = configs.getProperty(retentionTimePropName).toLong
    lastRetentionTime
  }

  /**
   * Positional layout: eight fixed values, then exactly topicListLen topic names. A count of 0
   * exits with 0, and a mismatch exits with 1. Fewer than eight arguments throw, and main's catch
   * handles that. Example: ten arguments with a count of 2 take the last two as topics.
   */
  def parseArgs(args: Array[String]) = {
    val zkConnect = args(0)
    val zkSessionTimeoutMs = args(1).toInt
    val zkConnectionTimeoutMs = args(2).toInt
    val zkEnableSecureAcls = args(3).toBoolean
    val brokerInstanceId = args(4)
    val miniRetentionTimeMs = args(5).toLong
    val defultRetentionTime = args(6).toLong
    val topicListLen = args(7).toInt
    //按照参数串的组成，剩余部分都是topic名称
    val leftArgsLen = args.length - 8
    if (topicListLen == 0) {
      debug(s"KafkaAdaptiveDisk get TopicListLen is ${topicListLen}, so exit with exitcode=0")
      System.exit(0)
    }
    if (leftArgsLen != topicListLen) {
      fatal(s"TopicListLen is incorrect. paramLen is ${topicListLen}, parsedLen is ${leftArgsLen}")
      System.exit(1)
    }
    val topicList = args.takeRight(topicListLen).toList
    debug(s"KafkaAdaptiveDisk get TopicList is ${format(topicList)}")
    (zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs, zkEnableSecureAcls, brokerInstanceId
      , miniRetentionTimeMs, defultRetentionTime, topicList)
  }

  object AdaptiveDiskZNode {
    /**
     * One persistent node per topic, holding the JSON written by main.
     */
    def path(topic: String) = s"/adaptive_disk/${topic}"
  }

  def sendAlarm(topic: String, modifyTime: Long): Unit = {
    // Environment variables that are unset appear as "null" in the interpolated location.
    val location = s"${System.getenv("KAFKA_SERVICE_NAME")};Broker;${System.getenv("FGCSERVER_IP")}"
    val addition = s"Topic ${topic} retention.ms is changed to ${modifyTime}."
    // The alarm time is sent in whole seconds, not milliseconds.
    OmUtil.sendAlarm(ALARM_ID, ALARM_TYPE, ALARM_LEVEL, location, addition, time = (sysTime.milliseconds / 1000).toString)
  }

  /**
   * Renders log values as bracketed comma-separated lists: byte arrays as parsed JSON, and Scala
   * Maps, Properties and Lists element by element. Any other type gives an empty string.
   */
  def format(input: Any): String = {
    input match {
      case v: Array[Byte] => {
        Json.parseBytes(v).mkString("[", ",", "]")
      }
      case v: Map[_, _] => {
        v.mkString("[", ",", "]")
      }
      case v: Properties => {
        import scala.collection.JavaConversions._
        v.mkString("[", ",", "]")
      }
      case v: List[_] => {
        v.mkString("[", ",", "]")
      }
      case _ => ""
    }
  }
}
