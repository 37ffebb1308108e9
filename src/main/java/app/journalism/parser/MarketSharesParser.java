/*
 * Parses a market data reply and replaces the rows of the MarketSharesProvider table with top
 * movers and exchange summaries. parseObject dispatches on "responseCode". For 200 it deletes all
 * rows, lets queueMoverRows and queueExchangeRows append inserts to the shared operations list,
 * and writes them with one applyBatch. queueMoverRows and queueExchangeRow add to operations
 * without creating it, so they depend on parseObject having set it first. Codes -1, 500 and 307
 * copy "errorMessage"; any other code returns a response with only errorCode set.
 */
package app.journalism.parser;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.jallenor.android.journalism.provider.MarketSharesProvider;

import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class MarketSharesParser extends SettingsParser<ServerResponse> {

	public ServerResponse response;
	/**
	 * JSON key names for mover entries, exchange blocks and summary values; gainersKey and
	 * losersKey are assigned in the constructor.
	 */
	public String companyCodeKey = "CompanyCode", companyNameKey = "CompanyName", companyUrlKey = "CompanyURL", previousClosePriceKey = "PreviousClosePrice",
			priceKey = "Price", changeKey = "Change", percentChangeKey = "PercentageChange", gainersKey, losersKey, journalistKey = "rjournalist",
			bseDataKey = "BSEMarketData", nseDataKey = "NSEMarketData", bseKey = "bse", nseKey = "nse", lastTradedPriceKey = "MarketLastTradedPrice",
			marketChangePercentKey = "MarketChangePercent";
	public String marketChangeKey = "MarketChange", lastTradedTimeKey = "MarketLastTradedTime";


	/**
	 * Insert batch rebuilt for each 200 reply and applied in one call.
	 */
	public ArrayList<ContentProviderOperation> operations;

	/** the contexts variables used in the parser */
	public Context context;

	public MarketSharesParser(Context context) {

		gainersKey = "gainers";
		losersKey = "losers";

		this.context = context;
	}

	@Override
	public ResponseType parseObject(JsonObject resObj) {

		response = new ServerResponse();

		// The code is parsed outside the try block, so a non-numeric value throws out of
		// parseObject; without the key errorCode keeps ServerResponse's initial value.
		if (resObj.map.containsKey("responseCode")) {
			response.errorCode = Integer.parseInt(resObj.optString("responseCode"));
		}

		switch (response.errorCode) {

			case -1:
				response.success = false;
				response.errorString = resObj.optString("errorMessage");
				response.errorString = resObj.optString("errorMessage");
				break;
			case 200:
				operations = new ArrayList<ContentProviderOperation>();
				try {
					// Without "rjournalist", nothing is deleted or inserted and success is not set
					// to true.
					if (resObj.has(journalistKey)) {
						JsonObject parentContainer = resObj.getJsonObject(journalistKey);

						if (parentContainer != null) {
							// The delete runs outside the batch, so a failure while queueing or
							// applying leaves the table emptied.
							context.getContentResolver().delete(MarketSharesProvider.CONTENT_URI, null, null);
							// Queue order is BSE losers, BSE gainers, NSE losers, NSE gainers,
							// then the exchange summary rows.
							queueMoverRows(parentContainer, 100, 0);
							queueMoverRows(parentContainer, 100, 1);
							queueMoverRows(parentContainer, 101, 0);
							queueMoverRows(parentContainer, 101, 1);
							queueExchangeRows(parentContainer);
							context.getContentResolver().applyBatch(MarketSharesProvider.AUTHORITY, operations);
							response.success = true;
						} else {
							// Caught by the general catch below and reported as errorCode 1.
							throw new ServiceException("Empty RJournalist");
						}
					}
				} catch (JsonException e) {
					e.printStackTrace();
					response.success = false;
					response.errorString = "Unexpected Error, please try again later";
					response.errorCode = 1;
				} catch (Exception e) {
					e.printStackTrace();
					response.success = false;
					response.errorString = "Unexpected Error, please try again later";
					response.errorCode = 1;
				}

				break;
			case 500:
				response.success = false;
				response.errorString = resObj.optString("errorMessage");
				response.errorString = resObj.optString("errorMessage");
				break;
			case 307:
				response.success = false;
				response.errorString = resObj.optString("errorMessage");
				break;
		}

		return response;
	}

	/**
	 * Adds one summary row for each exchange block present, BSE as 100 and NSE as 101.
	 */
	public final void queueExchangeRows(JsonObject parentContainer) {
		if (parentContainer.has(bseDataKey)) {
			JsonObject bseContainer = parentContainer.optJsonObject(bseDataKey);
			queueExchangeRow(bseContainer, 100);
		}
		if (parentContainer.has(nseDataKey)) {
			JsonObject nseContainer = parentContainer.optJsonObject(nseDataKey);
			queueExchangeRow(nseContainer, 101);
		}

	}

	/**
	 * entryType equals the exchange code here, while mover rows use 899, which separates summary
	 * rows from mover rows; the previousClosePrice column receives the MarketLastTradedTime value.
	 */
	public final void queueExchangeRow(JsonObject object, int exchangeType) {
		ContentProviderOperation operation = ContentProviderOperation.newInsert(MarketSharesProvider.CONTENT_URI).withValue("marketType", exchangeType)
				.withValue("previousClosePrice", object.optString(lastTradedTimeKey)).withValue("lastTradedPrice", object.optString(lastTradedPriceKey))
				.withValue("change", object.optString(marketChangeKey)).withValue("percentGain", object.optString(marketChangePercentKey))
				.withValue("entryType", exchangeType).build();
		operations.add(operation);
	}

	/** Queues the gainers (1) or losers (0) of the BSE (100) or NSE (101) market. */
	public final void queueMoverRows(JsonObject parentContainer, int exchangeType, int gainerType) throws JsonException {

		// Any exchangeType other than 100 reads the "nse" array, and any gainerType other than 0
		// reads gainers; e.g. (101, 1) reads gainers then "nse".
		JsonObject marketContainer;
		String key;
		if (exchangeType == 100) {
			key = bseKey;
		} else {
			key = nseKey;
		}

		String moverKey;
		if (gainerType == 0) {
			moverKey = losersKey;
		} else {
			moverKey = gainersKey;
		}

		if (parentContainer.has(moverKey)) {
			marketContainer = parentContainer.optJsonObject(moverKey);

			if (marketContainer != null) {

				if (marketContainer.has(key)) {
					JsonArray bseContainer = marketContainer.optJsonArray(key);

					if (bseContainer != null) {
						// Each array element becomes one insert with shareGainLose equal to
						// gainerType and entryType 899; a JsonException from an element propagates
						// to parseObject's catch.
						if (bseContainer.length() > 0) {
							int i = 0;
							for (; i < bseContainer.length(); i++) {
								JsonObject object = bseContainer.getJsonObject(i);
								ContentProviderOperation operation = ContentProviderOperation.newInsert(MarketSharesProvider.CONTENT_URI)
										.withValue("marketType", exchangeType).withValue("shareGainLose", gainerType)
										.withValue("companyCode", object.optString(companyCodeKey)).withValue("companyName", object.optString(companyNameKey))
										.withValue("companyURL", object.optString(companyUrlKey)).withValue("previousClosePrice", object.optString(previousClosePriceKey))
										.withValue("lastTradedPrice", object.optString(priceKey)).withValue("change", object.optString(changeKey))
										.withValue("percentGain", object.optString(percentChangeKey)).withValue("entryType", 899)
										.build();
								operations.add(operation);

							}
						}
					}
				}
			}
		}

	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}
}
