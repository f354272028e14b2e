package com.brarorex.device.api.controller;

import com.brarorex.device.api.DeviceApiException;
import com.brarorex.device.api.model.ApiResponseCode;
import com.brarorex.device.api.model.DeviceApiErrorResponse;
import com.brarorex.device.api.model.DeviceApiFieldError;
import com.brarorex.device.api.version.UnsupportedMediaTypeException;
import com.brarorex.server.lang.device.session.InvalidSessionException;
import com.brarorex.server.lang.service.PrintJobMissingServiceException;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * An exception handler for all device controllers.
 */

@ControllerAdvice
public class ControllerExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * The single placeholder takes the message. The exception passed after it is logged by SLF4J
     * with its stack trace.
     */
    static final String PROCESSING_EXCEPTION_LOG_FORMAT =
            "Exception occurred while processing a device-api request. {}";

    /**
     * Status, error code and message all come from the exception. The response code is the error
     * code's enum constant name.
     */
    @ExceptionHandler(DeviceApiException.class)
    @ResponseBody
    ResponseEntity<DeviceApiErrorResponse> handle(final DeviceApiException ex) {
        log.error(PROCESSING_EXCEPTION_LOG_FORMAT, ex.getMessage(), ex);
        return ResponseEntity.status(ex.getHttpStatus())
                .body(new DeviceApiErrorResponse(ex.getErrorCode().name(), ex.getErrorMessage()));
    }

    /**
     * Responds with 415 and the generic ERROR code.
     */
    @ExceptionHandler(UnsupportedMediaTypeException.class)
    @ResponseStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
    @ResponseBody
    DeviceApiErrorResponse handle(final UnsupportedMediaTypeException ex) {
        log.error(PROCESSING_EXCEPTION_LOG_FORMAT, ex.getMessage(), ex);
        return new DeviceApiErrorResponse(ApiResponseCode.ERROR.name(), ex.getMessage());
    }

    /**
     * Spring picks the handler with the closest matching exception type, so the narrower handlers
     * in this class and the base class win regardless of declaration order. The exception message
     * is returned to the client.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    DeviceApiErrorResponse handle(final Exception ex) {
        log.error(PROCESSING_EXCEPTION_LOG_FORMAT, ex.getMessage(), ex);
        return new DeviceApiErrorResponse(ApiResponseCode.ERROR.name(), ex.getMessage());
    }

    /**
     * Responds with 500 rather than 401, using the INVALID_SESSION code. There is no logging here
     * because SessionValidationInterceptor logs the failure it raises before rethrowing it.
     */
    @ExceptionHandler(InvalidSessionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    DeviceApiErrorResponse handle(final InvalidSessionException ex) {
        return new DeviceApiErrorResponse(ApiResponseCode.INVALID_SESSION.name(), ex.getMessage());
    }

    /**
     * Overrides the default {@link HttpMessageNotReadableException} handler.
     * @param ex an exception
     * @param headers HTTP headers
     * @param statusCode an HTTP status code
     * @param request reference to current request
     * @return {@link DeviceApiErrorResponse}
     */
    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(final HttpMessageNotReadableException ex,
                                                                  final HttpHeaders headers,
                                                                  final HttpStatusCode statusCode,
                                                                  final WebRequest request) {
        // Returns a fixed description instead of the parser's message. Status and headers stay as
        // the base class passed them in, which is 400 for unreadable bodies.
        return handleExceptionInternal(ex,
                                       new DeviceApiErrorResponse(ApiResponseCode.INVALID_DATA_FORMAT.name(),
                                                                  ApiResponseCode.INVALID_DATA_FORMAT.getDescription()),
                                       headers, statusCode, request);
    }

    /**
     * Overrides the default handler for not found urls or resources.
     * @param ex an exception
     * @param headers HTTP headers
     * @param status an HTTP status code
     * @param request reference to current request
     * @return {@link DeviceApiErrorResponse}
     */
    @Override
    protected ResponseEntity<Object> handleNoHandlerFoundException(NoHandlerFoundException ex,
                                                                   HttpHeaders headers, HttpStatusCode status,
                                                                   WebRequest request) {
        // Keeps the status the base class supplies, 404, and returns the exception message as the
        // body.
        return handleExceptionInternal(ex,
                                       new DeviceApiErrorResponse(ApiResponseCode.INVALID_REQUEST_ENDPOINT.name(),
                                                                  ex.getMessage()),
                                       headers, status, request);
    }

    /**
     * Overrides the default handler for when an argument fails the supplied validator.
     * @param ex an exception
     * @param headers HTTP headers
     * @param status an HTTP status code
     * @param request reference to current request
     * @return {@link DeviceApiErrorResponse}
     */
    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers,
            HttpStatusCode status, WebRequest request) {
        log.error("Exception occurred while validating device-api arguments. {}", ex.getMessage(), ex);
        // Builds one entry per field error. Object level errors are left out, so the list is empty
        // when only those occurred.
        List<DeviceApiFieldError> fieldErrors =
                ex.getBindingResult().getFieldErrors().stream()
                        .map(error -> new DeviceApiFieldError(error.getObjectName(), error.getField(),
                                                              error.getDefaultMessage()))
                        .collect(Collectors.toList());

        return handleExceptionInternal(ex,
                                       new DeviceApiErrorResponse(ApiResponseCode.INVALID_REQUEST.name(), fieldErrors),
                                       headers, status, request);
    }

    /**
     * Overrides the default handler for a missing servlet request parameter.
     * @param ex an exception
     * @param headers HTTP headers
     * @param status an HTTP status code
     * @param request reference to current request
     * @return {@link DeviceApiErrorResponse}
     */
    @Override
    protected ResponseEntity<Object> handleMissingServletRequestParameter(MissingServletRequestParameterException ex,
            HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        log.error("Exception occurred while processing device-api parameters. {}", ex.getMessage(), ex);
        // The message names the missing parameter, and the status stays the base class value of
        // 400.
        return handleExceptionInternal(ex,
                new DeviceApiErrorResponse(ApiResponseCode.INVALID_REQUEST.name(), ex.getMessage()),
                           headers, status, request);
    }

    /**
     * Customize the status code for this exception
     *
     * @param ex an exception
     * @return {@link DeviceApiErrorResponse}
     */
    @ExceptionHandler(PrintJobMissingServiceException.class)
    @ResponseStatus(HttpStatus.GONE)
    @ResponseBody
    DeviceApiErrorResponse handlePrintJobNotFound(final PrintJobMissingServiceException ex) {
        // A missing print job is reported as 410 Gone rather than 404 or 500.
        log.error(PROCESSING_EXCEPTION_LOG_FORMAT, ex.getMessage(), ex);
        return new DeviceApiErrorResponse(ApiResponseCode.ERROR.name(), ex.getMessage());
    }
}
