package com.melvaza.wcm.service.livesite.page;

/**
 * The result of a page variant operation that returns no data; written as its name in the
 * JSON answer.
 */
public enum OperationStatus {
	OPERATION_SUCCESS
}
