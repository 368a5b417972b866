// Stand-in for Amazon Polly's DescribeVoicesRequest: the app sets no filter, so it holds nothing.
package com.amazonaws.services.polly.model;

public class DescribeVoicesRequest {}
