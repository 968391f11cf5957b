/*
 * Builds monitoring-log records and bill-number summaries for integration runs. createLogContext
 * fills a fresh IntegrationLog from the listener and pipeline configs plus the current request
 * context, and starts it as unfinished and unsuccessful with empty result text. The two list
 * helpers turn IntegrationObject lists into a plain bill-number list or into readable id, billno
 * and entryid text.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 监控日志工具类
 */
public class MonitorLogUtils {

	/**
	 * Private so the class can't be instantiated; every member is static.
	 */
	private MonitorLogUtils() {

	}

	public static IntegrationLog createLogContext(String bizNo, String entityNumber, ListenerConfig listenerConfig,
			PipelineConfig pipelineConfig) {
		// Null configs are replaced by empty instances so the getter chain below cannot throw on
		// them. The pipeline default is an empty anonymous subclass of PipelineConfig.
		listenerConfig = ObjectUtils.defaultIfNull(listenerConfig, new ListenerConfig());
		pipelineConfig = ObjectUtils.defaultIfNull(pipelineConfig, new PipelineConfig() {
		});
		// Trace id and user id are read from the request context bound to the calling thread.
		IntegrationLog integrationLog = new IntegrationLog().setEntityNumber(entityNumber)
				.setOpKey(listenerConfig.getOperateKey()).setOpName(listenerConfig.getOperateName())
				.setListenerConfigName(listenerConfig.getName()).setListenerConfigNumber(listenerConfig.getNumber())
				.setExecuteTime(new Date()).setPipelineType(pipelineConfig.getPipeType())
				.setPipelineName(pipelineConfig.getPipeName()).setPipelineNumber(pipelineConfig.getPipeNumber())
				.setFinish(false).setSuccess(false).setResultLog("").setTraceId(RequestContext.get().getTraceId())
				.setUserId(RequestContext.get().getCurrUserId()).setBizNo(bizNo);

		return integrationLog;
	}

	public static List<String> getBillNoList(List<IntegrationObject> srcObjects) {
		// Keeps input order and any null bill numbers; a null list throws.
		return srcObjects.stream().map(item -> item.getBillNo()).collect(Collectors.toList());
	}

	/**
	 * Appends one block per object, e.g. "id=100，billno=SO-1，entryid=5；\n\r", using full-width
	 * separators; an empty list yields an empty string.
	 */
	public static String getBillNoAndEntryIdInfo(List<IntegrationObject> srcObjects) {
		StringBuilder infoMsg = new StringBuilder();
		for (IntegrationObject integrationObject : srcObjects) {
			String billNo = integrationObject.getBillNo();
			Object billPkValue = integrationObject.getBillPkValue();
			Object entryPkValue = integrationObject.getEntryPkValue();

			infoMsg.append("id=");
			infoMsg.append(billPkValue);
			infoMsg.append("，billno=");
			infoMsg.append(billNo);
			infoMsg.append("，entryid=");
			infoMsg.append(entryPkValue);
			infoMsg.append("；\n\r");
		}
		return infoMsg.toString();
	}
}
