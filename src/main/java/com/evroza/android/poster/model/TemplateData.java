package com.evroza.android.poster.model;

/**
 * 模板描述类
 */
public class TemplateData {
}
