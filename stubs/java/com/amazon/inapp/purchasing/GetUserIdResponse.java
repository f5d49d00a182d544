// Stand-in for the Amazon In-App Purchasing SDK's GetUserIdResponse (old com.amazon.inapp.purchasing SDK, not served).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	/**
	 * Only SUCCESSFUL here; the SDK also has FAILED.
	 */
	public enum GetUserIdRequestStatus { SUCCESSFUL }

	private final String requestId;
	private final GetUserIdRequestStatus status;
	private final String userId;

	GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
