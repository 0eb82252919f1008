/*
 * Issues image captchas keyed by a uuid the client supplies, and later checks a typed answer
 * against the stored code. Each create endpoint first rejects a uuid that is already stored and
 * any size over 1000 pixels. It then renders a Hutool captcha, reads its code (for the arithmetic
 * variant, the computed result) and asks the service to clean up stored captchas. Only after that
 * does it save the code with a timestamp and stream the PNG. verify loads the record by uuid and
 * deletes it whether or not the answer matches, so each code can be checked once. Create must
 * precede verify for the same uuid.
 */
package com.syritia.core.controller;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.CircleCaptcha;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.captcha.ShearCaptcha;
import cn.hutool.captcha.generator.MathGenerator;
import cn.hutool.captcha.generator.RandomGenerator;
import cn.hutool.core.lang.Assert;
import cn.hutool.extra.expression.ExpressionUtil;

import com.syritia.core.entity.Captcha;
import com.syritia.core.service.CaptchaService;
import com.syritia.core.vo.RespEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "验证码")
@RequestMapping("captcha")
@RestController
public class CaptchaController {
    private static final Logger log = LoggerFactory.getLogger(CaptchaController.class);
    // 验证码图片宽、高的上限(像素)
    private static final int MAX_SIZE = 1000;

    @Resource
    private CaptchaService captchaService;

    @Operation(summary = "创建线干扰的验证码", method = "GET")
    @GetMapping(value = "createLineCaptcha", produces = MediaType.IMAGE_PNG_VALUE)
    public void createLineCaptcha(HttpServletResponse response,
                                  @RequestParam("uuid") String uuid,
                                  @RequestParam(required=false, defaultValue = "false") boolean onlyNumber,
                                  @RequestParam(required=false, defaultValue = "200") Integer width,
                                  @RequestParam(required=false, defaultValue = "100") Integer height,
                                  @RequestParam(required=false, defaultValue = "5") Integer codeCount,
                                  @RequestParam(required=false, defaultValue = "150") Integer lineCount) throws IOException {
        assertUuidDuplicate(uuid);
        assertSize(width, height);
        // width and height give the image size in pixels, codeCount the number of characters and
        // lineCount the number of interference lines.
        LineCaptcha lineCaptcha = CaptchaUtil.createLineCaptcha(width, height, codeCount, lineCount);
        if (onlyNumber) {
            // Swapping in this generator limits the code to the ten digits; codeCount is repeated
            // because the generator carries its own length.
            RandomGenerator randomGenerator = new RandomGenerator("0123456789", codeCount);
            lineCaptcha.setGenerator(randomGenerator);
        }
        // This is the text the user must type back; it is what gets stored and later compared in
        // verify.
        String code = lineCaptcha.getCode();
        log.debug("验证码>>> uuid:{}", uuid);
        // The uuid is the record's key, so verify and assertUuidDuplicate look it up by the same
        // value; the creation time is stamped here.
        Captcha captcha = (new Captcha()).setUuid(uuid).setCodeValue(code).setCreateTime(new Date());
        // Cleanup runs on every creation, before the new record is written; which records it
        // removes is up to the service.
        captchaService.cleanCaptcha();
        captchaService.save(captcha);
        // The image is streamed only after the record is saved, so any client holding the picture
        // can already verify it.
        lineCaptcha.write(response.getOutputStream());
    }


    @Operation(summary = "创建圆圈干扰的验证码", method = "GET")
    @GetMapping(value = "createCircleCaptcha", produces = MediaType.IMAGE_PNG_VALUE)
    public void createCircleCaptcha(HttpServletResponse response,
                                    @RequestParam("uuid") String uuid,
                                    @RequestParam(required=false, defaultValue = "false") boolean onlyNumber,
                                    @RequestParam(required=false, defaultValue = "200") Integer width,
                                    @RequestParam(required=false, defaultValue = "100") Integer height,
                                    @RequestParam(required=false, defaultValue = "5") Integer codeCount,
                                    @RequestParam(required=false, defaultValue = "15") Integer circleCount) throws Exception {
        assertUuidDuplicate(uuid);
        assertSize(width, height);
        // Same flow as the line captcha, with circleCount interference circles instead of lines.
        CircleCaptcha circleCaptcha = CaptchaUtil.createCircleCaptcha(width, height, codeCount, circleCount);
        if (onlyNumber) {
            RandomGenerator randomGenerator = new RandomGenerator("0123456789", codeCount);
            circleCaptcha.setGenerator(randomGenerator);
        }
        String code = circleCaptcha.getCode();
        Captcha captcha = (new Captcha()).setUuid(uuid).setCodeValue(code).setCreateTime(new Date());
        captchaService.cleanCaptcha();
        captchaService.save(captcha);
        log.debug("验证码>>> uuid:{}", uuid);
        circleCaptcha.write(response.getOutputStream());
    }

    @Operation(summary = "创建扭曲干扰验证码", method = "GET")
    @GetMapping(value = "createShearCaptcha", produces = MediaType.IMAGE_PNG_VALUE)
    public void createShearCaptcha(HttpServletResponse response,
                                   @RequestParam("uuid") String uuid,
                                   @RequestParam(required=false, defaultValue = "false") boolean onlyNumber,
                                   @RequestParam(required=false, defaultValue = "200") Integer width,
                                   @RequestParam(required=false, defaultValue = "100") Integer height,
                                   @RequestParam(required=false, defaultValue = "5") Integer codeCount,
                                   @RequestParam(required=false, defaultValue = "4") Integer thickness) throws IOException {
        assertUuidDuplicate(uuid);
        assertSize(width, height);
        // thickness sets the width of the shear captcha's interference line.
        ShearCaptcha shearCaptcha = CaptchaUtil.createShearCaptcha(width, height, codeCount, thickness);
        if (onlyNumber) {
            RandomGenerator randomGenerator = new RandomGenerator("0123456789", codeCount);
            shearCaptcha.setGenerator(randomGenerator);
        }
        String code = shearCaptcha.getCode();
        Captcha captcha = (new Captcha()).setUuid(uuid).setCodeValue(code).setCreateTime(new Date());
        captchaService.cleanCaptcha();
        captchaService.save(captcha);
        log.debug("验证码>>> uuid:{}", uuid);
        shearCaptcha.write(response.getOutputStream());
    }

    @Operation(summary = "创建四则运算验证码", method = "GET")
    @GetMapping(value = "createMathCaptcha", produces = MediaType.IMAGE_PNG_VALUE)
    public void createMathCaptcha(HttpServletResponse response,
                                  @RequestParam("uuid") String uuid,
                                  @RequestParam(required=false, defaultValue = "200") Integer width,
                                  @RequestParam(required=false, defaultValue = "100") Integer height,
                                  @RequestParam(required=false, defaultValue = "5") Integer codeCount,
                                  @RequestParam(required=false, defaultValue = "4") Integer thickness) throws IOException {
        assertUuidDuplicate(uuid);
        assertSize(width, height);
        ShearCaptcha shearCaptcha = CaptchaUtil.createShearCaptcha(width, height, codeCount, thickness);
        // The argument is the maximum digit length of each operand, so operands here have one
        // digit; codeCount has no effect on the expression.
        MathGenerator mathGenerator = new MathGenerator(1);
        shearCaptcha.setGenerator(mathGenerator);
        // The generated text is an expression such as "3+4=", not the answer.
        String code = shearCaptcha.getCode();
        log.debug("验证码>>> uuid:{}", uuid);
        //计算四则运算式子并得出结果
        Long value = (Long) ExpressionUtil.eval(code.substring(0, code.length()-1), null);
        // The trailing "=" is cut off before evaluation, so "3+4=" is evaluated as "3+4". The
        // result, 7, is stored as "7", which means the user is checked against the result rather
        // than the expression.
        Captcha captcha = (new Captcha()).setUuid(uuid).setCodeValue(value.toString()).setCreateTime(new Date());
        captchaService.cleanCaptcha();
        captchaService.save(captcha);
        shearCaptcha.write(response.getOutputStream());
    }

    @Operation(summary = "检验验证码", method = "GET")
    @GetMapping("verify")
    public RespEntity<Boolean> verify(@RequestParam String uuid, @RequestParam String code) {
        // Yields null both for a uuid that was never issued and for one already consumed by an
        // earlier verify.
        Captcha captcha = captchaService.getById(uuid);
        if (captcha == null) {
            return RespEntity.ok(false).setMessage("无效的uuid");
        } else {
            // The comparison ignores case, so an answer "abc3" matches a stored "ABC3".
            if (captcha.getCodeValue().equalsIgnoreCase(code)) {
                // Deleting on success makes a passed code unusable a second time.
                captchaService.removeById(uuid);
                return RespEntity.ok(true);
            } else {
                captchaService.removeById(uuid); // 验证码只用一次，输错也作废
                return RespEntity.ok(false).setMessage("验证码不正确");
            }
        }
    }

    /**
     * Runs before any rendering, so a repeated uuid cannot overwrite an outstanding captcha; the
     * RuntimeException aborts the request.
     */
    private void assertUuidDuplicate(String uuid) {
        Captcha captcha = captchaService.getById(uuid);
        if (captcha != null) {
            throw new RuntimeException("uuid重复");
        }
    }

    private void assertSize(Integer width, Integer height) {
        // Only the upper bound is enforced. For example, width 1000 passes and width 1001 fails.
        // On failure Hutool throws IllegalArgumentException with {} filled in as 1000.
        Assert.isTrue(width <= MAX_SIZE && height <= MAX_SIZE, "验证码图片的宽和高不能超过{}", MAX_SIZE);
    }
}
