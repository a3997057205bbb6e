/*
 * Carries an Elasticsearch search request of index names, query parameters and a JSON body inside
 * a filter, where LemonWrapperHTable#getScanner reads and sends it. The request constructor stores
 * the three parts and then makes sure the rowkey stored field is requested. It goes into the query
 * parameters when there is no body and into the body otherwise, because the scanner decodes each
 * hit's rowkey from fields.rowkey. The other constructor builds an ordinary column-value filter.
 */
package org.apache.hadoop.hbase.filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.util.Bytes;

public class ESColumnValueFilter extends SingleColumnValueFilter{

    public static final byte[] ES_SEARCH_FAMILY = Bytes.toBytes("es_search_family");
    public static final byte[] ES_SEARCH_QUALIFIER = Bytes.toBytes("es_search_qualifier");
    public static final byte[] ES_SEARCH_VALUE = Bytes.toBytes("es_search_value");

    // ES搜索请求的内容, 由HTable#getScanner读取后发起请求
    private List<String> ESIndexNames;
    private Map<String, String> reqParameters;
    private String reqBodyJson;  // json对象

    public ESColumnValueFilter(byte[] family, byte[] qualifier,
                               CompareFilter.CompareOp compareOp, byte[] value) {
        super(family, qualifier, compareOp, value);
    }

    public ESColumnValueFilter(List<String> ESIndexNames, Map<String, String> reqParameters,
                               String reqBodyJson) {
        // Family, qualifier and value are null with NO_OP, so the column-value part of this filter
        // holds nothing.
        super(null, null, CompareFilter.CompareOp.NO_OP, (byte[])null);

        this.ESIndexNames = ESIndexNames;
        this.reqParameters = reqParameters;
        this.reqBodyJson = reqBodyJson;

        // The first check returns at once when a body exists and the second when it does not, so
        // only one of them changes anything.
        checkESStoreFieldInParameter();
        checkESStoreFieldInBody();
    }

    /*
    确保查询参数的stored_fields中包含rowkey字段
     */
    public void checkESStoreFieldInParameter() {

        // 如果传了body, 则不需要检测查询参数了
        if (!StringUtils.isEmpty(reqBodyJson)) {
            return;
        }

        // 如果一个参数都不传, 给一个默认的fields
        if (reqParameters == null || reqParameters.isEmpty()) {
            reqParameters = new HashMap<>();
            reqParameters.put("stored_fields", "rowkey");
            return;
        }

        if (reqParameters != null && reqParameters.get("stored_fields") == null) {
            reqParameters.put("stored_fields", "rowkey");
            return;
        }

        String storedFields = reqParameters.get("stored_fields");
        // "name,age" becomes "name,age,rowkey". An empty value splits to [""], lacks rowkey, and
        // becomes just "rowkey".
        if (!Arrays.asList(storedFields.split(",")).contains("rowkey")) {
            if (StringUtils.isEmpty(storedFields)) {
                reqParameters.put("stored_fields", "rowkey");
            } else {
                reqParameters.put("stored_fields", storedFields + "," + "rowkey");
            }
        }
    }

    /*
    确保请求body的stored_fields中包含rowkey字段
     */
    public void checkESStoreFieldInBody() {

        if (StringUtils.isEmpty(reqBodyJson)) {
            return;
        }

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonBody = (JsonObject)jsonParser.parse(reqBodyJson);
        // stored_fields must be a JSON array of strings. When it is absent, {"query":{}} becomes
        // {"query":{},"stored_fields":["rowkey"]}.
        JsonArray fieldArray = jsonBody.getAsJsonArray("stored_fields");
        if (fieldArray == null) {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(new JsonPrimitive("rowkey"));
            jsonBody.add("stored_fields", jsonArray);
            reqBodyJson = jsonBody.toString();
            return;
        }

        boolean haveRowkey = false;
        for (int i = 0; i < fieldArray.size(); i++) {
            String field = fieldArray.get(i).getAsString();
            if (field.equals("rowkey")) {
                haveRowkey = true;
                break;
            }
        }

        if (!haveRowkey) {
            fieldArray.add(new JsonPrimitive("rowkey"));
            // fieldArray sits inside jsonBody, so reserializing jsonBody carries the added rowkey.
            reqBodyJson = jsonBody.toString();
        }
    }



    public List<String> getESIndexNames() {
        return  ESIndexNames;
    }

    public Map<String, String> getReqParameters() {
        return reqParameters;
    }

    public String getReqBodyJson() {
        return reqBodyJson;
    }

}
